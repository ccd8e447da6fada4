/*
 * Fails deletion when the employee has any row in TFPAFDT or TFPPONFECHAMENTO. The message reports
 * these as time-clock punches. The two counts are added by the outer SUM.
 */
package br.com.meldaria.modelcore.pessoal.helper;

@Deprecated
public class ValidaFuncTemPonto extends RegraValidacaoFuncionario {

    @Override
    protected String query() {
        StringBuilder sql = new StringBuilder();

        sql.append("SELECT SUM(TOTAL) FROM (");
        sql.append("SELECT COUNT(1) AS TOTAL FROM TFPAFDT WHERE CODEMP= :CODEMP AND CODFUNC= :CODFUNC ");
        sql.append("UNION ");
        sql.append("SELECT COUNT(1) AS TOTAL FROM TFPPONFECHAMENTO WHERE CODEMP= :CODEMP AND CODFUNC= :CODFUNC ");
        sql.append(") A ");

        return sql.toString();
    }

    @Override
    protected String mensagemValidacao() {
        return "Não será possível excluir o cadastro. Motivo: há registro de batida de ponto para o funcionário";
    }
}
