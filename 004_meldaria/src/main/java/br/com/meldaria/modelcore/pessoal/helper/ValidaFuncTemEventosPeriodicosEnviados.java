/*
 * Fails deletion when the employee has sent periodic events still in force. It counts finalized,
 * receipted inclusions or changes (ACAO 'I' or 'A', STATUS 'F') in TFPS1200 and TFPS1210. A row
 * does not count if a finalized, receipted exclusion ('E') exists with the same company, reference
 * date, environment and key and an equal or higher sequence. The two tables key the employee
 * differently: TFPS1200 by company code and CPF joined with a colon, TFPS1210 by CPF alone. The
 * outer SUM adds the two counts.
 */
package br.com.meldaria.modelcore.pessoal.helper;

@Deprecated
public class ValidaFuncTemEventosPeriodicosEnviados extends RegraValidacaoFuncionario {

    @Override
    protected String query() {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT SUM(TOTAL) FROM (");
        sql.append("\tSELECT COUNT(1) AS TOTAL FROM TFPS1200 T INNER JOIN TFPFUN F ON T.CODEMP = F.CODEMP AND T.CHAVE = CONCATSTR(CONVERTTOVARCHAR(F.CODEMP), ':', F.CPF) ");
        sql.append("\tWHERE F.CODEMP = :CODEMP AND F.CODFUNC = :CODFUNC ");
        sql.append("  \t  AND T.ACAO IN ('I', 'A') AND T.STATUS = 'F' AND T.NRORECIBO IS NOT NULL");
        sql.append("  \t  AND NOT EXISTS (SELECT 1 FROM TFPS1200 T2 ");
        sql.append("      \t              WHERE T.CODEMP = T2.CODEMP AND T.DTREF = T2.DTREF AND T.TPAMB = T2.TPAMB AND T.CHAVE = T2.CHAVE AND T.SEQUENCIA <= T2.SEQUENCIA");
        sql.append("          \t            AND T2.ACAO = 'E' AND T2.STATUS = 'F' AND T2.NRORECIBO IS NOT NULL) ");
        // UNION drops duplicate rows, so two equal counts collapse into one: 2 and 2 sum to 2, not
        // 4. The rule only compares the result with zero, so the outcome is the same.
        sql.append("\tUNION ");
        sql.append("\tSELECT COUNT(1) AS TOTAL FROM TFPS1210 T INNER JOIN TFPFUN F ON T.CODEMP = F.CODEMP AND T.CHAVE = F.CPF ");
        sql.append("\tWHERE F.CODEMP = :CODEMP AND F.CODFUNC = :CODFUNC ");
        sql.append("  \t  AND T.ACAO IN ('I', 'A') AND T.STATUS = 'F' AND T.NRORECIBO IS NOT NULL");
        sql.append("  \t  AND NOT EXISTS (SELECT 1 FROM TFPS1210 T2 ");
        sql.append("      \t              WHERE T.CODEMP = T2.CODEMP AND T.DTREF = T2.DTREF AND T.TPAMB = T2.TPAMB AND T.CHAVE = T2.CHAVE AND T.SEQUENCIA <= T2.SEQUENCIA");
        sql.append("          \t            AND T2.ACAO = 'E' AND T2.STATUS = 'F' AND T2.NRORECIBO IS NOT NULL) ");
        sql.append(") A ");
        return sql.toString();
    }

    @Override
    protected String mensagemValidacao() {
        return "Não será possível excluir o cadastro. Motivo: há eventos periódicos enviados";
    }

}
