package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import org.springframework.jdbc.support.JdbcUtils;

public class ArmazensGeraisHelper {

    /**
     * Resolved once at class initialization; these become the STATUS value of each returned line.
     */
    private static final String EMITIR_NF_COMPLEMENTO = I18nServerSideBundle.getString("msgEmitComplemento", ArmazensGeraisHelper.class);
    private static final String EMITIR_NF_DEVOLUCAO = I18nServerSideBundle.getString("msgEmitDevolucao", ArmazensGeraisHelper.class);

    /**
     * For one contract, and optionally one note, lists TGFVAR note pairs whose QTDNEG and
     * QTDENTREGUE totals differ and that still need a complemento or devolução note.
     */
    private static JsonArray getValoresDiferencaBalanca(BigDecimal numContrato, BigDecimal nuNota, JdbcWrapper jdbc) throws Exception, SQLException {
        JsonArray listTaskArray = new JsonArray();
        NativeSql sql = new NativeSql(jdbc);
        boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");

        sql.appendSql(
            " SELECT "
                + " \tT.NUNOTAORIG, "
                + " \tT.NUNOTA, "
                + " \tC.NUMNOTA AS NUMNOTAORIG, "
                + " \t(SELECT A.NUMNOTA FROM TGFCAB A WHERE A.NUNOTA = T.NUNOTA) AS NUMNOTA, "
                + " \tSUM( I.QTDNEG - I.QTDENTREGUE ) AS TOTALATENDIDARO, "
                + " \tSUM(I.QTDNEG) AS ROMENEIO, "
                + " \tSUM(I.QTDENTREGUE) AS NFDEPOSITO, "
                + " \tC.CODPARC, "
                + " \t( "
                + " \t\tSELECT "
                + " \t\t\tNOMEPARC "
                + " \t\tFROM "
                + " \t\t\tTGFPAR "
                + " \t\tWHERE "
                + " \t\t\tCODPARC = C.CODPARC "
                + " \t) AS NOME "
                + " FROM "
                + " \tTGFVAR T, "
                + " \tTGFCAB C, "
                + " \tTGFITE I "
                + " WHERE "
                + " \t T.SEQUENCIAORIG = I.SEQUENCIA "
                + " \tAND T.NUNOTAORIG = C.NUNOTA "
                + " \tAND T.QTDATENDIDA IS NOT NULL "
                + " \tAND I.NUNOTA = C.NUNOTA "
                + " \tAND T.NUNOTAORIG IN( "
                + " \t\tSELECT "
                + " \t\t\tCAB.NUNOTA "
                + " \t\tFROM "
                + " \t\t\tTGFCAB CAB, "
                + " \t\t\tTGFTOP TT, "
                + " \t\t\tTCSCON CON "
                + " \t\tWHERE "
                + " \t\t\tCAB.TIPMOV = 'N' "
                + " \t\t\tAND CAB.CODTIPOPER = TT.CODTIPOPER "
                + " \t        AND CAB.DHTIPOPER = TT.DHALTER "
                );

        // With third-party stock control enabled, origin notes whose TOP has ATUSALDOCONT = 'E'
        // qualify as well as those with ATUALEST = 'E'.
        if(armControlaEstTerc){
            sql.appendSql(" \t\t\tAND (TT.ATUALEST = 'E' OR TT.ATUSALDOCONT = 'E')");
        } else {
            sql.appendSql(" \t\t\tAND TT.ATUALEST = 'E' ");
        }

        sql.appendSql(
                " \t\t\tAND CON.NUMCONTRATO = CAB.NUMCONTRATO "
                        + " \t\t\tAND CAB.DTMOV >= CON.DTCONTRATO "
                        + " \t\t\tAND CAB.NUMCONTRATO = :NUMCONTRATO "
                );

        // This filter belongs inside the IN subquery, so it must be appended before the GROUP BY
        // CAB.NUNOTA that closes it. The parameter is bound further down under the same null
        // check.
        if (nuNota != null) {
            sql.appendSql(" \tAND CAB.NUNOTA IN   (:NUNOTA)  ");
        }
        sql.appendSql(" \t\tGROUP BY "
            + " \t\t\tCAB.NUNOTA "
            + " \t) "
            + " GROUP BY "
            + " \tT.NUNOTAORIG, "
            + " \tT.NUNOTA, "
            + " \tC.NUMNOTA, "
            + " \tC.CODPARC "

        );
        sql.setNamedParameter("NUMCONTRATO", numContrato);
        if (nuNota != null) {
            sql.setNamedParameter("NUNOTA", nuNota);
        }
        ResultSet rset1 = sql.executeQuery();
        while (rset1.next()) {
            JsonObject listTask = new JsonObject();
            BigDecimal bigDecimal = BigDecimalUtil.getRounded(rset1.getBigDecimal("TOTALATENDIDARO"), 2);
            // Rows whose TOTALATENDIDARO rounds to zero show no difference and are skipped
            // entirely.
            if (bigDecimal.compareTo(BigDecimalUtil.ZERO_VALUE) != 0) {
                listTask.addProperty("NUNOTA", rset1.getString("NUNOTA"));
                listTask.addProperty("NUNOTAORIG", rset1.getString("NUNOTAORIG"));
                listTask.addProperty("TOTALATENDIDA", rset1.getString("ROMENEIO"));
                listTask.addProperty("QTDNEG", rset1.getString("ROMENEIO"));
                listTask.addProperty("QTDATENDIDA", rset1.getBigDecimal("NFDEPOSITO"));
                listTask.addProperty("NUMCONTRATO", numContrato);
                listTask.addProperty("CODPARC", rset1.getString("CODPARC"));
                listTask.addProperty("NOME", rset1.getString("NOME"));
                listTask.addProperty("NUMNOTAORIG", rset1.getBigDecimal("NUMNOTAORIG"));
                listTask.addProperty("NUMNOTA", rset1.getBigDecimal("NUMNOTA"));
                listTask.addProperty("TOTAL", bigDecimal);
                listTask.addProperty("DTMOV", "");
                BigDecimal totaisVar = BigDecimalUtil.getRounded(getCalcularTotalVar(jdbc, rset1.getBigDecimal("NUNOTA"), false), 2);
                BigDecimal totaisOrigVar = getCalcularTotalVar(jdbc, rset1.getBigDecimal("NUNOTAORIG"), true);
                // Only pairs whose linked TGFVAR quantity (totaisVar) differs from the origin item
                // quantity (totaisOrigVar) are considered. totaisOrigVar is not rounded, so a
                // difference beyond two decimals still counts.
                if (totaisVar.subtract(totaisOrigVar).compareTo(BigDecimalUtil.ZERO_VALUE) != 0) {
                    // A negative total gets EMITIR_NF_DEVOLUCAO, otherwise EMITIR_NF_COMPLEMENTO.
                    // In both branches the line is dropped when totaisVar already equals the
                    // absolute total. For example, total -3.50 and totaisVar 1.50 give tt 2.00, so
                    // the line is kept as a devolução.
                    if (BigDecimalUtil.ZERO_VALUE.compareTo(bigDecimal) > 0) {
                        BigDecimal tt = (bigDecimal.abs()).subtract(totaisVar);
                        listTask.addProperty("STATUS", EMITIR_NF_DEVOLUCAO);
                        if (tt.compareTo(BigDecimalUtil.ZERO_VALUE) != 0) {
                            listTaskArray.add(listTask);
                        }
                    } else {
                        listTask.addProperty("STATUS", EMITIR_NF_COMPLEMENTO);
                        if (totaisVar.subtract(bigDecimal.abs()).compareTo(BigDecimalUtil.ZERO_VALUE) != 0) {
                            listTaskArray.add(listTask);
                        }
                    }
                }
            }
        }
        return listTaskArray;
    }

    /**
     * Sums quantities of the notes linked through TGFVAR to the given note, which is bound as
     * NUNOTAORIG. isQtdNeg selects the item QTDNEG; otherwise the TGFVAR QTDATENDIDA is summed.
     */
    public static BigDecimal getCalcularTotalVar(JdbcWrapper jdbc, BigDecimal nuNota, boolean isQtdNeg) throws Exception {
        BigDecimal total = BigDecimalUtil.ZERO_VALUE;
        NativeSql sql = new NativeSql(jdbc);
        ResultSet rset = null;
        try {

            sql.appendSql(" SELECT ");
            if (isQtdNeg) {
                sql.appendSql(" \tSUM( I.QTDNEG ) AS TOTAL ");
            } else {
                sql.appendSql(" \tSUM( V.QTDATENDIDA ) AS TOTAL ");
            }
            sql.appendSql(" FROM ");
            sql.appendSql(" \tTGFVAR V, ");
            sql.appendSql(" \tTGFITE I, ");
            sql.appendSql(" \tTGFTOP T, ");
            sql.appendSql(" \tTGFCAB C ");
            sql.appendSql(" WHERE ");
            sql.appendSql(" \tI.NUNOTA = C.NUNOTA ");
            sql.appendSql(" \tAND C.NUNOTA = V.NUNOTA ");
            sql.appendSql(" \tAND V.NUNOTAORIG = :NUNOTAORIG ");
            sql.appendSql(" \tAND C.CODTIPOPER = T.CODTIPOPER ");
            sql.appendSql(" \tAND C.DHTIPOPER = T.DHALTER ");
            // Only linked notes whose TOP has ATUALEST = 'N' enter the sum.
            sql.appendSql(" \tAND T.ATUALEST = 'N' ");
            sql.appendSql(" \tAND V.SEQUENCIAORIG = I.SEQUENCIA");

            sql.setNamedParameter("NUNOTAORIG", nuNota);
            rset = sql.executeQuery();
            if (rset.next()) {
                // SUM over no rows yields NULL, which is mapped to zero so callers can subtract
                // directly.
                total = rset.getBigDecimal("TOTAL") == null ? BigDecimalUtil.ZERO_VALUE : rset.getBigDecimal("TOTAL");
            }
        } finally {
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rset);
        }
        return total;
    }

    /**
     * Returns PRECO when tipo is "V"; any other tipo returns PERCENTUAL. The result stays zero
     * when nuTabUmidade is null or not positive, when no positive CODCLC is found, or when no row
     * matches. A null column value is returned as null.
     */
    public static BigDecimal getValorTotalContrato(JdbcWrapper jdbc, BigDecimal nuLaudo, BigDecimal nuTabUmidade, String tipo) throws Exception {
        BigDecimal total = BigDecimalUtil.ZERO_VALUE;
        NativeSql sql = new NativeSql(jdbc);
        ResultSet rset = null;
        try {
            if (nuTabUmidade != null) {
                if (BigDecimalUtil.ZERO_VALUE.compareTo(nuTabUmidade) < 0) {
                    BigDecimal codClc = NativeSql.getBigDecimal("CODCLC ", "TGATDC", "CODTDC = ?", nuTabUmidade);
                    if (codClc != null) {
                        if (BigDecimalUtil.ZERO_VALUE.compareTo(codClc) < 0) {
                            sql.appendSql(" SELECT ");
                            sql.appendSql(" \tCLASS.PRECO, ");
                            sql.appendSql(" \tCLASS.PERCENTUAL ");
                            sql.appendSql(" FROM ");
                            sql.appendSql(" \tTGARDC CLASS ");
                            sql.appendSql(" WHERE ");
                            // Picks the TGARDC row whose VLROBTIDO is the smallest one at or above
                            // the laudo RESULTADO for this CODCLC and NUCLL. If the result is
                            // above every row, the table's largest VLROBTIDO is used instead. With
                            // rows 12, 14 and 16, a result of 13.2 selects 14 and a result of 17
                            // selects 16.
                            sql.appendSql(" \tCLASS.VLROBTIDO = NULLVALUE( ");
                            sql.appendSql(
                                " \t\t( SELECT MIN( CC.VLROBTIDO ) FROM TGARDC CC WHERE CC.CODTDC =:TABPRECUMI AND CC.VLROBTIDO >=  ");
                            sql.appendSql(
                                " \t\t\t( SELECT T.RESULTADO FROM TGACLR T, TGACLC L WHERE L.CODCLC = T.CODCLC AND T.CODCLC = :CODCLC AND T.NUCLL =:NUCLL )), ");
                            sql.appendSql(
                                " \t\t( SELECT MAX( CLASS2.VLROBTIDO ) FROM TGARDC CLASS2 WHERE CLASS2.CODTDC =:TABPRECUMI )) ");
                            sql.appendSql(" \tAND CLASS.CODTDC =:TABPRECUMI ");
                            sql.setNamedParameter("TABPRECUMI", nuTabUmidade);
                            sql.setNamedParameter("NUCLL", nuLaudo);
                            sql.setNamedParameter("CODCLC", codClc);
                            rset = sql.executeQuery();
                            if (rset.next()) {
                                if ("V".equals(tipo)) {
                                    total = rset.getBigDecimal("PRECO");
                                } else {
                                    total = rset.getBigDecimal("PERCENTUAL");
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rset);
        }
        return total;
    }

    /**
     * Reads only the first row; with no match the returned object is empty. The argument is
     * compared with V.NUNOTA. II is joined by note alone, so VLRUNIT comes from an item of the
     * origin note without a sequence match.
     */
    public static JsonObject getDiferencaBalanca(JdbcWrapper jdbc, BigDecimal nuNotaOrig) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        ResultSet rset = null;
        JsonObject listTask = new JsonObject();
        try {
            sql.appendSql(" SELECT ");
            sql.appendSql(" \tV.NUNOTA, ");
            sql.appendSql(" \tV.NUNOTAORIG, ");
            sql.appendSql(" \tI.QTDNEG, ");
            sql.appendSql(" \tII.VLRUNIT, ");
            sql.appendSql(" \tI.CODPROD");
            sql.appendSql(" FROM ");
            sql.appendSql(" \tTGFVAR V, ");
            sql.appendSql(" \tTGFITE II, ");
            sql.appendSql(" \tTGFITE I ");
            sql.appendSql(" WHERE ");
            sql.appendSql(" \tII.NUNOTA = V.NUNOTAORIG ");
            sql.appendSql(" \tAND I.NUNOTA = V.NUNOTA ");
            sql.appendSql(" \tAND V.SEQUENCIA = I.SEQUENCIA ");
            sql.appendSql(" \tAND V.NUNOTA = :NUNOTAORIG ");
            sql.appendSql(" \tGROUP BY V.NUNOTA, V.NUNOTAORIG, I.QTDNEG, II.VLRUNIT,I.CODPROD");

            sql.setNamedParameter("NUNOTAORIG", nuNotaOrig);
            rset = sql.executeQuery();
            if (rset.next()) {
                listTask.addProperty("QTDNEG", rset.getBigDecimal("QTDNEG"));
                listTask.addProperty("VLRUNIT", rset.getBigDecimal("VLRUNIT"));
                listTask.addProperty("CODPROD", rset.getBigDecimal("CODPROD"));
            }
        } finally {
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rset);
        }
        return listTask;
    }

    /**
     * Opens its own session from the DWF facade and closes it in finally, whether the queries
     * succeed or throw.
     */
    public static JsonArray getMovimentacaoArmazem(BigDecimal numContrato) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT ");
            sql.appendSql("   CAB.NUNOTA,");
            sql.appendSql("   CAB.NUMNOTA,");
            sql.appendSql("   CAB.DTNEG,");
            sql.appendSql("   FIN.DTVENC,");
            sql.appendSql("   FIN.DHBAIXA,");
            sql.appendSql("   ITE.QTDNEG,");
            sql.appendSql("   FIN.VLRDESDOB,");
            // Converts an open installment into contract units. For example, VLRDESDOB 1000 /
            // COTACAO 50 * UNICONVSC 60 gives 1200, truncated to two decimals. Settled
            // installments (DHBAIXA set) count as zero.
            sql.appendSql("   CASE WHEN FIN.DHBAIXA IS NULL THEN TRUNCVALUE( NULLVALUE(( FIN.VLRDESDOB / COT.COTACAO * CON.UNICONVSC),0 ), 2 ) ELSE 0 END AS QTDVINCULO,");
            sql.appendSql("   CASE WHEN FIN.DHBAIXA IS NULL THEN 'Pendente' ELSE 'Baixado' END AS STATUS");
            sql.appendSql(" FROM");
            sql.appendSql("   TGFCAB CAB,");
            sql.appendSql("   TGFITE ITE,");
            sql.appendSql("   TGFFIN FIN,");
            sql.appendSql("   TCSCON CON,");
            sql.appendSql("   TSICOT COT,");
            sql.appendSql("   TCSPSC PSC");
            sql.appendSql(" WHERE");
            sql.appendSql("   CAB.NUNOTA = ITE.NUNOTA");
            // Uses the latest quotation of the contract currency dated on or before the database
            // date.
            sql.appendSql("   AND COT.DTMOV = ( SELECT MAX(DTMOV) FROM TSICOT WHERE CODMOEDA = CON.CODMOEDA AND DTMOV <= dbDate() )");
            sql.appendSql("   AND COT.CODMOEDA = CON.CODMOEDA");
            sql.appendSql("   AND PSC.NUMCONTRATO = CAB.NUMCONTRATO");
            sql.appendSql("   AND CON.NUMCONTRATO = CAB.NUMCONTRATO");
            sql.appendSql("   AND FIN.NUNOTA = CAB.NUNOTA");
            sql.appendSql("   AND CAB.TIPMOV = '4'");
            sql.appendSql("   AND CAB.CODTIPOPER IN (SELECT CODTIPOPER FROM TGFTOP WHERE ARMTIPAPU = '7' AND TIPMOV = '4' AND CODTIPOPER IS NOT NULL GROUP BY CODTIPOPER)");
            sql.appendSql("   AND CAB.NUMCONTRATO = :NUMCONTRATO");
            sql.appendSql("   AND CAB.STATUSNOTA = 'L'");
            sql.appendSql(" ORDER BY CAB.DTNEG");

            sql.setNamedParameter("NUMCONTRATO", numContrato);

            ResultSet rset = sql.executeQuery();
            BigDecimal sumArmazem = BigDecimalUtil.ZERO_VALUE;

            JsonArray listTaskArray = new JsonArray();

            SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");

            while (rset.next()) {
                JsonObject listTask = new JsonObject();
                listTask.addProperty("NUNOTA", rset.getString("NUNOTA"));
                listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
                // DTNEG and DTVENC are formatted without a null check, so a null date makes
                // SimpleDateFormat.format throw. Only DHBAIXA may be null, and it is then written
                // as JSON null.
                listTask.addProperty("DTNEG", formatador.format(rset.getDate("DTNEG")));
                listTask.addProperty("DTVENC", formatador.format(rset.getDate("DTVENC")));
                listTask.addProperty("DHBAIXA", (rset.getDate("DHBAIXA") != null ? formatador.format(rset.getDate("DHBAIXA")) : null));
                listTask.addProperty("QTDNEG", rset.getString("QTDNEG"));
                listTask.addProperty("VLRDESDOB", rset.getString("VLRDESDOB"));
                listTask.addProperty("QTDVINCULO",getTruncarValores(rset.getBigDecimal("QTDVINCULO"),0));
                listTask.addProperty("STATUS", rset.getString("STATUS"));
                listTaskArray.add(listTask);

                // The total adds the SQL value, already truncated to two decimals, not the value
                // passed through getTruncarValores.
                sumArmazem = sumArmazem.add(rset.getBigDecimal("QTDVINCULO"));
            }

            // The returned array is positional: all detail rows come first, then one object
            // holding only TOTALARMAZEM, then the rows of the quotation query. Readers of the
            // array depend on this order.
            JsonObject total = new JsonObject();
            total.addProperty("TOTALARMAZEM", BigDecimalUtil.getRounded(sumArmazem, 2));

            listTaskArray.add(total);

            NativeSql sql210 = new NativeSql(jdbc);

            sql210.appendSql(" SELECT ");
            sql210.appendSql("   COT.COTACAO,");
            sql210.appendSql("   CON.UNICONVSC");
            sql210.appendSql(" FROM");
            sql210.appendSql("   TCSCON CON,");
            sql210.appendSql("   TSICOT COT");
            sql210.appendSql(" WHERE");
            sql210.appendSql("   CON.NUMCONTRATO = :NUMCONTRATO");
            sql210.appendSql("   AND COT.DTMOV = ( SELECT MAX(DTMOV) FROM TSICOT WHERE CODMOEDA = CON.CODMOEDA AND DTMOV <= dbDate() )");
            sql210.appendSql("   AND CON.CODMOEDA = COT.CODMOEDA");

            sql210.setNamedParameter("NUMCONTRATO", numContrato);

            ResultSet rset2 = sql210.executeQuery();

            while (rset2.next()) {
                JsonObject listTask2 = new JsonObject();
                listTask2.addProperty("COTACAO", rset2.getString("COTACAO"));
                listTask2.addProperty("UNICONVSC", rset2.getString("UNICONVSC"));
                listTaskArray.add(listTask2);
            }
            return listTaskArray;
        } finally {

            JdbcWrapper.closeSession(jdbc);
        }
    }

}
