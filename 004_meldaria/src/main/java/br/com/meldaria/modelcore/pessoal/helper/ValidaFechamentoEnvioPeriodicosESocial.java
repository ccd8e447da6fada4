/*
 * Fails deletion when the employee's company has a finalized S-1299 inclusion with a receipt
 * number for the month of the admission date (ACAO 'I', STATUS 'F'). The inclusion counts only if
 * no matching S-1298 has cancelled it.
 */
package br.com.meldaria.modelcore.pessoal.helper;

@Deprecated
public class ValidaFechamentoEnvioPeriodicosESocial extends RegraValidacaoFuncionario {

    @Override
    protected String query() {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(1) ");
        sql.append("FROM TFPS1299 T INNER JOIN TFPFUN F ON T.CODEMP = F.CODEMP AND T.DTREF = TRUNCMONTH(F.DTADM) ");
        sql.append("WHERE F.CODEMP = :CODEMP AND F.CODFUNC = :CODFUNC ");
        sql.append("  AND T.ACAO = 'I' AND T.STATUS = 'F' AND T.NRORECIBO IS NOT NULL");
        sql.append("  AND NOT EXISTS (SELECT 1 FROM TFPS1298 A ");
        // A matching S-1298 must have the same company, reference date, environment and key, and a
        // sequence at least equal to the S-1299 row's. It also needs ACAO 'I', STATUS 'F' and a
        // receipt number.
        sql.append("                  WHERE T.CODEMP = A.CODEMP AND T.DTREF = A.DTREF AND T.TPAMB = A.TPAMB AND T.CHAVE = A.CHAVE AND T.SEQUENCIA <= A.SEQUENCIA");
        sql.append("                    AND A.ACAO = 'I' AND A.STATUS = 'F' AND A.NRORECIBO IS NOT NULL)");
        return sql.toString();
    }

    @Override
    protected String mensagemValidacao() {
        return "Não será possível excluir o cadastro. Motivo: há fechamento de eventos periódicos no eSocial";
    }

}
