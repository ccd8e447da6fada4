/*
 * Fails deletion when the employee has any row in TFPBAS, TFPFOL or TFPACU. The three counts are
 * combined through UNION and SUM. Equal counts collapse into one, e.g. 1, 1 and 0 give 1, but any
 * nonzero result still blocks.
 */
package br.com.meldaria.modelcore.pessoal.helper;

@Deprecated
public class ValidaFuncTemFolhaCalculada extends RegraValidacaoFuncionario {

    @Override
    protected String query() {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT SUM(TOTAL) FROM (");
        sql.append("SELECT COUNT(1) AS TOTAL FROM TFPBAS WHERE CODEMP= :CODEMP AND CODFUNC= :CODFUNC ");
        sql.append("UNION ");
        sql.append("SELECT COUNT(1) AS TOTAL FROM TFPFOL WHERE CODEMP= :CODEMP AND CODFUNC= :CODFUNC ");
        sql.append("UNION ");
        sql.append("SELECT COUNT(1) AS TOTAL FROM TFPACU WHERE CODEMP= :CODEMP AND CODFUNC= :CODFUNC ");
        sql.append(") A ");
        return sql.toString();
    }

    @Override
    protected String mensagemValidacao() {
        return "Não será possível excluir o cadastro. Motivo: há folha calculada para o funcionário";
    }
}
