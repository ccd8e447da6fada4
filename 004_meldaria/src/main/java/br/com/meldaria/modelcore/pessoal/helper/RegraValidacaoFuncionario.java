/*
 * Base of a linked chain of deletion rules. Each subclass supplies a count query and a message.
 * executaValidacao runs that query with the two codes, and a count above zero fails the rule.
 * validar checks this rule and then hands over to proximo, so the first failure throws CORE_E07530
 * with that rule's message and later rules never run. load links rules in array order.
 */
package br.com.meldaria.modelcore.pessoal.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.pessoal.exception.ValidacaoPessoalException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

@Deprecated
public abstract class RegraValidacaoFuncionario {
    /**
     * Next rule in the chain; null on the last rule, where validation ends.
     */
    private RegraValidacaoFuncionario proximo;

    public void setProximo(RegraValidacaoFuncionario proximo) {
        this.proximo = proximo;
    }

    public void validar(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        if (!executaValidacao(jdbc, codEmp, codFunc)) {
            throw (ValidacaoPessoalException) SKError.registry(
                    TSLevel.ERROR,
                    "CORE_E07530",
                    new ValidacaoPessoalException(mensagemValidacao())
            );
        }

        if (proximo != null) {
            proximo.validar(jdbc, codEmp, codFunc);
        }
    }

    /**
     * Returns false only when a row comes back with a first column above zero, e.g. a count of 3
     * fails and 0 passes. Returns true when no row comes back. A SQL NULL sum reads as 0 through
     * getInt, so it also passes.
     */
    protected boolean executaValidacao(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query());
            if (codEmp != null) {
                sql.setNamedParameter("CODEMP", codEmp);
            }

            if (codFunc != null) {
                sql.setNamedParameter("CODFUNC", codFunc);
            }

            res = sql.executeQuery();
            if (res.next() && res.getInt(1) > 0) {
                return false;
            }

            return true;
        } finally {
            JdbcUtils.closeResultSet(res);
            NativeSql.releaseResources(sql);
        }
    }

    protected String getDeleteMessage(String tabela) {
        return "Não é possível excluir esse(a) funcionário(a) pois existem registros que não podem ser excluídos na tabela "
                + tabela;
    }

    protected abstract String query();

    protected abstract String mensagemValidacao();

    /**
     * Needs at least one rule, since regras[0] is read unconditionally. For load(a, b, c) it sets
     * a to b and b to c, then returns a. Because setProximo overwrites the link, an instance
     * placed in a second chain is relinked.
     */
    public static RegraValidacaoFuncionario load(RegraValidacaoFuncionario... regras) {
        RegraValidacaoFuncionario regra = regras[0];

        for (int i = 1; i < regras.length; i++) {
            regra.setProximo(regras[i]);
            regra = regras[i];
        }

        return regras[0];
    }
}
