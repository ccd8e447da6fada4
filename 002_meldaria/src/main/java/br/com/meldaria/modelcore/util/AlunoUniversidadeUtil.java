/*
 * Returns the partner codes (CODPARC) that the logged-in user reaches through active, filtering
 * certification rules on 'Centro de Resultado'. A count query first checks whether the user has
 * any such rule of type 'P'. Only if one exists does a second query collect the distinct partners
 * whose contract cost center matches an active item of one of those rules. Both queries run on one
 * JDBC session that is opened here and closed in the outer finally block.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class AlunoUniversidadeUtil {
	
    /**
     * Yields an empty collection, never null, when the user has no matching rule. The count query
     * does not look at rule items, so a user with rules but no active items also gets an empty
     * collection.
     */
    public static Collection<BigDecimal> buscaParceirosCertificacaoUsuario() throws Exception{
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = null;

        try {
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            NativeSql queryVerificaCerticacao = new NativeSql(jdbc);
            queryVerificaCerticacao.appendSql("SELECT");
            queryVerificaCerticacao.appendSql(" COUNT(1) ");
            queryVerificaCerticacao.appendSql(" FROM TGFCER CER");
            queryVerificaCerticacao.appendSql(" INNER JOIN TGFREG REG ON(REG.CODREGRA = CER.CODREGRA)");
            queryVerificaCerticacao.appendSql(" WHERE ");
            queryVerificaCerticacao.appendSql(" CER.CHAVE = :CODUSU_LOGADO");
            queryVerificaCerticacao.appendSql(" AND CER.TIPO = 'U'");
            queryVerificaCerticacao.appendSql(" AND CER.ATIVO = 'S'");
            queryVerificaCerticacao.appendSql(" AND CER.FILTRAR = 'S'");
            queryVerificaCerticacao.appendSql(" AND REG.TIPO = 'P'");
            queryVerificaCerticacao.appendSql(" AND REG.INSTPRINC = 'Centro de Resultado'");
            // Both queries bind the same user ID from AuthenticationInfo.getCurrent(), so the rule
            // key CER.CHAVE is compared with the logged-in user.
            queryVerificaCerticacao.setNamedParameter("CODUSU_LOGADO", AuthenticationInfo.getCurrent().getUserID());

            java.sql.ResultSet resultSetCertificacao = queryVerificaCerticacao.executeQuery();
            // The return value of next() is not checked because a COUNT without GROUP BY yields
            // exactly one row. A null count is still guarded below.
            resultSetCertificacao.next();
            BigDecimal count =  resultSetCertificacao.getBigDecimal(1);

            resultSetCertificacao.close();
            Collection<BigDecimal> parceiros = new ArrayList<>();
            // For example, a count of 2 runs the partner query, while 0 or null skips it and
            // returns the empty list.
            if(count != null && count.intValue() > 0) {
                NativeSql queryTrazerParceiros = new NativeSql(jdbc);
                queryTrazerParceiros.appendSql("SELECT ");
                queryTrazerParceiros.appendSql(" DISTINCT CON.CODPARC");
                queryTrazerParceiros.appendSql(" FROM TCSCON CON");
                queryTrazerParceiros.appendSql(" INNER JOIN TGFPAR PAR ON(PAR.CODPARC = CON.CODPARC)");
                queryTrazerParceiros.appendSql(" WHERE");
                queryTrazerParceiros.appendSql(" EXISTS(");
                queryTrazerParceiros.appendSql("    SELECT 1 ");
                queryTrazerParceiros.appendSql(" FROM TGFCER CER ");
                queryTrazerParceiros.appendSql(" \tINNER JOIN TGFREG REG ON(REG.CODREGRA = CER.CODREGRA)");
                queryTrazerParceiros.appendSql(" INNER JOIN TGFITR ITR ON(ITR.CODREGRA = CER.CODREGRA)");
                queryTrazerParceiros.appendSql("    WHERE");
                queryTrazerParceiros.appendSql(" CER.TIPO = 'U'");
                queryTrazerParceiros.appendSql(" AND CER.CHAVE = :CODUSU_LOGADO");
                queryTrazerParceiros.appendSql(" AND CER.FILTRAR = 'S'");
                queryTrazerParceiros.appendSql(" AND CER.ATIVO = 'S'  ");
                queryTrazerParceiros.appendSql(" AND REG.INSTPRINC = 'Centro de Resultado' ");
                queryTrazerParceiros.appendSql(" AND REG.TIPO = 'P' ");
                queryTrazerParceiros.appendSql(" AND ITR.ATIVO = 'S'");
                // Links each contract to a rule item by cost center, because CON.CODCENCUS must
                // equal ITR.CODINSTPRINC. DISTINCT collapses a partner reached through several
                // contracts or rules into one code.
                queryTrazerParceiros.appendSql(" AND ITR.CODINSTPRINC = CON.CODCENCUS");
                queryTrazerParceiros.appendSql(" )");
                queryTrazerParceiros.setNamedParameter("CODUSU_LOGADO", AuthenticationInfo.getCurrent().getUserID());
                ResultSet resultSetParceiros = null;
                try{
                    resultSetParceiros = queryTrazerParceiros.executeQuery();
                    while(resultSetParceiros.next()){
                        parceiros.add(resultSetParceiros.getBigDecimal("CODPARC"));
                    }
                } finally {
                    // The partner result set is closed here even if reading fails, before the
                    // session is closed in the outer finally.
                    JdbcUtils.closeResultSet(resultSetParceiros);
                }
            }

            return parceiros;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
	}
}
