package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * Helper utilizado pelo faturamento de armazenagem, contem metodos
 * que auxiliam nas apurações de cobranças.
 */
public class ArmazensGeraisHelper {

    /**
     * Messages are resolved once, when the class loads.
     */
    private static final String PD_DEVOLUCAO = I18nServerSideBundle.getString("msgPdDevolucao", ArmazensGeraisHelper.class);
    private static final String PROCURACAO = I18nServerSideBundle.getString("msgProcuracao", ArmazensGeraisHelper.class);
    private static final String WARRANT = I18nServerSideBundle.getString("msgWarrant", ArmazensGeraisHelper.class);

    /**
     * 64 digits with HALF_UP keep the percentage product from losing precision before the final
     * rounding to 2 places.
     */
    private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

    /**
     * Obtenh os Kits de Servico
     *
     * @param numContrato
     * @return JsonArray
     * @throws Exception
     */
    public static JsonArray getMovimentacaoKitServico(BigDecimal numContrato) throws Exception {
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
            // Open installments are converted from value to quantity with the latest quote and the
            // contract conversion factor, rounded to 2 places. For example, 500 / 2.5 * 1 =
            // 200.00. Settled installments count as zero.
            sql.appendSql("   CASE WHEN FIN.DHBAIXA IS NULL THEN ROUND( NULLVALUE( FIN.VLRDESDOB / COT.COTACAO * CON.UNICONVSC,2), 2) ELSE 0 END AS QTDVINCULO,");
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
            // This uses the most recent quote on or before the database date in the contract
            // currency. With no such quote the row is dropped by the join.
            sql.appendSql("   AND COT.DTMOV = ( SELECT MAX(DTMOV) FROM TSICOT WHERE CODMOEDA = CON.CODMOEDA AND DTMOV <= dbDate() )");
            sql.appendSql("   AND COT.CODMOEDA = CON.CODMOEDA");
            sql.appendSql("   AND PSC.NUMCONTRATO = CAB.NUMCONTRATO");
            sql.appendSql("   AND CON.NUMCONTRATO = CAB.NUMCONTRATO");
            sql.appendSql("   AND FIN.NUNOTA = CAB.NUNOTA");
            sql.appendSql("   AND CAB.TIPMOV = '4'");
            sql.appendSql("   AND CAB.NUMCONTRATO = :NUMCONTRATO");
            // Only operation types marked with apuração type 6 for sales count as service kits.
            sql.appendSql("   AND CAB.CODTIPOPER IN (SELECT CODTIPOPER FROM TGFTOP WHERE ARMTIPAPU = '6' AND TIPMOV = '4' AND CODTIPOPER IS NOT NULL GROUP BY CODTIPOPER)");
            sql.appendSql("   AND CAB.STATUSNOTA = 'L'");
            sql.appendSql(" ORDER BY CAB.DTNEG");

            sql.setNamedParameter("NUMCONTRATO", numContrato);

            ResultSet rset = sql.executeQuery();

            BigDecimal sumQuitServ = BigDecimalUtil.ZERO_VALUE;
            JsonArray listTaskArray = new JsonArray();
            SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
            while (rset.next()) {
                JsonObject listTask = new JsonObject();
                listTask.addProperty("NUNOTA", rset.getString("NUNOTA"));
                listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
                listTask.addProperty("DTNEG", formatador.format(rset.getDate("DTNEG")));
                listTask.addProperty("DTVENC", formatador.format(rset.getDate("DTVENC")));
                listTask.addProperty("DHBAIXA", rset.getDate("DHBAIXA") != null ? formatador.format(rset.getDate("DHBAIXA")) : null);
                listTask.addProperty("QTDNEG", rset.getString("QTDNEG"));
                listTask.addProperty("VLRDESDOB", rset.getString("VLRDESDOB"));
                listTask.addProperty("QTDVINCULO", getTruncarValores(rset.getBigDecimal("QTDVINCULO"), 0));
                listTask.addProperty("STATUS", rset.getString("STATUS"));
                listTaskArray.add(listTask);
                sumQuitServ = sumQuitServ.add(getTruncarValores(rset.getBigDecimal("QTDVINCULO"), 0));
            }

            // The total is appended after the rows, and the quote entries follow it. Consumers
            // read the array by this layout: rows, then total, then quote.
            JsonObject total = new JsonObject();
            total.addProperty("TOTALKITSERV", BigDecimalUtil.getRounded(sumQuitServ, 2));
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

            // There is one entry per quote row found. There is none if the contract currency has
            // no quote.
            while (rset2.next()) {
                JsonObject listTask2 = new JsonObject();
                listTask2.addProperty("COTACAO", rset2.getString("COTACAO"));
                listTask2.addProperty("UNICONVSC", rset2.getString("UNICONVSC"));
                listTaskArray.add(listTask2);
            }

            return listTaskArray;
        } finally {
            // The session is closed even when a query fails.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Metodo utilizado para buscar os pedidos relacionados a este contrato.
     *
     * @param numContrato
     * @return
     * @throws Exception
     */
    public static JsonArray getMovimentacaoPedidos(BigDecimal numContrato) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT ");
            sql.appendSql("   TPP.ARMTIPAPU as TIPO,");
            sql.appendSql("   CAB.NUNOTA,CAB.NUMNOTA,");
            sql.appendSql("   CAB.DTNEG,");
            sql.appendSql("   CAB.CODPARCDEST,");
            sql.appendSql("   PAR.NOMEPARC,");
            sql.appendSql("   SUM(CASE WHEN ITE.QTDNEG IS NULL THEN 0 ELSE ITE.QTDNEG END) AS QTDNEG,");
            sql.appendSql("   SUM(ITE.QTDENTREGUE) AS QTDENTREGUE,");
            sql.appendSql("   SUM(ITE.QTDNEG - ITE.QTDENTREGUE ) AS SALDO,");
            sql.appendSql("   CAB.CODTIPOPER,");
            sql.appendSql("   CAB.DTMOV");
            sql.appendSql(" FROM");
            sql.appendSql("   TGFCAB CAB,");
            sql.appendSql("   TGFITE ITE,");
            sql.appendSql("   TGFPAR PAR,");
            sql.appendSql("   TGFTOP TPP");
            sql.appendSql(" WHERE");
            sql.appendSql("   CAB.NUNOTA = ITE.NUNOTA");
            sql.appendSql("   AND CAB.CODTIPOPER = TPP.CODTIPOPER");
            // The operation type is matched by its version date, so the rule in force when the
            // note was made applies.
            sql.appendSql("   AND CAB.DHTIPOPER = TPP.DHALTER ");
            // These codes match getTipospedidos: 9 warrant, P procuração, anything else devolução.
            sql.appendSql("   AND TPP.ARMTIPAPU IN ('9','P','D')");
            sql.appendSql("   AND PAR.CODPARC = CAB.CODPARCDEST");
            sql.appendSql("   AND CAB.STATUSNOTA = 'L'");
            sql.appendSql("   AND CAB.TIPMOV = '2'");
            sql.appendSql("   AND CAB.NUMCONTRATO = :NUMCONTRATO");
            sql.appendSql(" GROUP BY TPP.ARMTIPAPU,CAB.NUNOTA,CAB.NUMNOTA, CAB.DTNEG, CAB.CODPARCDEST, PAR.NOMEPARC, CAB.CODTIPOPER,CAB.DTMOV");
            sql.appendSql(" ORDER BY CAB.DTMOV,TPP.ARMTIPAPU");

            sql.setNamedParameter("NUMCONTRATO", numContrato);

            ResultSet rset = sql.executeQuery();

            BigDecimal sumPedidos = BigDecimalUtil.ZERO_VALUE;
            JsonArray listTaskArray = new JsonArray();
            SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");

            // Technical break is deducted only when this parameter is on and the contract has
            // TIPQUEBRA T. Otherwise the break is zero.
            boolean tipOperQuebra = MGECoreParameter.getParameterAsBoolean("mgearmazem.apur.quebra.ped.dev");
            DynamicVO contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[] { numContrato });
            String tipQuebra = contratoVO.asString("TIPQUEBRA");
            String perDesc = contratoVO.asString("PERDESC");
            BigDecimal perQuebra = contratoVO.asBigDecimalOrZero("QUEBRATEC");
            BigDecimal quebra = BigDecimalUtil.ZERO_VALUE;
            BigDecimal saldo = BigDecimalUtil.ZERO_VALUE;

            while (rset.next()) {
                JsonObject listTask = new JsonObject();
                listTask.addProperty("TIPO", getTipospedidos(rset.getString("TIPO")));
                listTask.addProperty("NUNOTA", rset.getString("NUNOTA"));
                listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
                listTask.addProperty("DTNEG", rset.getString("DTNEG"));
                listTask.addProperty("CODPARC", rset.getString("CODPARCDEST"));
                listTask.addProperty("NOMEPARC", rset.getString("NOMEPARC"));
                listTask.addProperty("QTDNEG", rset.getString("QTDNEG"));
                // This replaces the DTNEG set above, so the JSON's DTNEG carries DTMOV as
                // dd/MM/yyyy.
                listTask.addProperty("DTNEG", formatador.format(rset.getDate("DTMOV")));
                listTask.addProperty("QTDENTREGUE", rset.getString("QTDENTREGUE"));
                listTask.addProperty("CODTIPOPER", rset.getString("CODTIPOPER"));

                if (tipOperQuebra && "T".equals(tipQuebra)) {
                    // The order's negotiated quantity, not its remaining balance, is the starting
                    // base for the break.
                    quebra = getQuebraTecPorPed(perDesc, perQuebra, rset.getBigDecimal("NUNOTA"), rset.getBigDecimal("QTDNEG"), new Timestamp(rset.getDate("DTMOV").getTime()));
                } else {
                    quebra = BigDecimalUtil.ZERO_VALUE;
                }

                saldo = rset.getBigDecimal("SALDO").subtract(quebra);

                listTask.addProperty("QUEBRA", quebra);
                // A negative balance is shown as zero.
                listTask.addProperty("SALDO", BigDecimalUtil.ZERO_VALUE.compareTo(saldo) < 0 ? saldo : BigDecimalUtil.ZERO_VALUE);

                listTaskArray.add(listTask);

                sumPedidos = sumPedidos.add(BigDecimalUtil.getRounded(saldo, 2));
            }

            JsonObject total = new JsonObject();
            total.addProperty("TOTALPEDIDOS", BigDecimalUtil.getRounded(sumPedidos, 2));
            listTaskArray.add(total);

            return listTaskArray;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Metodo que retorna o valor total da quebra tecnica referente a um pedido. Partindo sempre da data do movimento do pedido até o fim do período a ser calculado.
     *
     * @param percob
     * @param perQuebra
     * @param nuNotaPed
     * @param saldo
     * @param dtInicios
     * @return
     * @throws MGEModelException
     */
    private static BigDecimal getQuebraTecPorPed(String percob, BigDecimal perQuebra, BigDecimal nuNotaPed, BigDecimal saldo, Timestamp dtInicios) throws MGEModelException {

        JdbcWrapper jdbc = null;
        ResultSet rset = null;
        NativeSql sql = null;
        // The starting balance is rounded to 2 places before any period is processed.
        BigDecimal calc = BigDecimalUtil.getRounded(saldo, 2);
        BigDecimal quebrAcu = BigDecimalUtil.ZERO_VALUE;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            Calendar dtInicio = new GregorianCalendar();
            dtInicio.setTimeInMillis(dtInicios.getTime());
            // The end date starts at the order's movement date and is moved forward one period per
            // pass.
            Calendar dtFinal = new GregorianCalendar();
            dtFinal.setTime(dtInicio.getTime());
            Calendar dtHoje = new GregorianCalendar();
            dtHoje.setTimeInMillis(TimeUtils.getToday());

            while (dtHoje.compareTo(dtFinal) > 0) {
                if ("Q".equals(percob)) {
                    // Days 1 to 15 give 0 and days 16 to 31 give 1, so the end date is advanced to
                    // the first day of the other fortnight. For example, a start on the 10th ends
                    // on the 16th, and a start on the 20th ends on the 1st of the next month.
                    int quinzena = dtFinal.get(Calendar.DAY_OF_MONTH) / 16;
                    while (quinzena == dtFinal.get(Calendar.DAY_OF_MONTH) / 16) {
                        dtFinal.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    if (dtInicio.get(Calendar.DAY_OF_MONTH) == 15) {
                        dtInicio.add(Calendar.DAY_OF_MONTH, 1);
                    }
                } else if ("M".equals(percob)) {
                    // End of the month plus one day puts the end date on the first day of the next
                    // month. That date becomes the next period's start.
                    dtFinal.setTimeInMillis(TimeUtils.getMonthEnd(dtFinal.getTimeInMillis()));
                    dtFinal.add(Calendar.DAY_OF_MONTH, 1);
                } else {
                    dtFinal.setTime(dtHoje.getTime());
                }

                // Only periods that end before today are charged. The current, still open period
                // is never charged. For a period other than Q or M, the end is set to today, so
                // this check fails, the loop exits and the result is zero.
                if (dtHoje.compareTo(dtFinal) > 0) {
                    sql = new NativeSql(jdbc);

                    sql.appendSql(" SELECT ");
                    sql.appendSql(" 	CAB.DTMOV, ");
                    sql.appendSql(" 	CAB.CODTIPOPER, ");
                    sql.appendSql(" 	ITE.NUNOTA, ");
                    sql.appendSql(" 	ITE.SEQUENCIA, ");
                    sql.appendSql(" 	ITE.QTDNEG ");
                    sql.appendSql(" FROM ");
                    sql.appendSql(" 	TGFCAB CAB, ");
                    sql.appendSql(" 	TGFITE ITE ");
                    sql.appendSql(" WHERE ");
                    sql.appendSql(" 	CAB.NUNOTA = ITE.NUNOTA ");
                    sql.appendSql(" 	AND CAB.NUNOTA IN (SELECT NUNOTA FROM TGFVAR WHERE NUNOTAORIG = :NUNOTA AND STATUSNOTA = 'L') ");
                    sql.appendSql(" 	AND CAB.TIPMOV = '3' ");
                    sql.appendSql(" 	AND CAB.STATUSNOTA = 'L' ");
                    sql.appendSql(" 	AND CAB.DTMOV >= :DATE1 AND  CAB.DTMOV <= :DATE2 ");

                    sql.setNamedParameter("NUNOTA", nuNotaPed);
                    sql.setNamedParameter("DATE1", convertDataTimeStamp(dtInicio.getTime(), true));
                    sql.setNamedParameter("DATE2", convertDataTimeStamp(dtFinal.getTime(), false));

                    // This is the operation type used for posted break notes. It is read again on
                    // each charged period.
                    BigDecimal tipOperQuebra = (BigDecimal) MGECoreParameter.getParameter("mgearmazem.gerar.nf.top.quebra");
                    rset = sql.executeQuery();

                    BigDecimal quebra = BigDecimalUtil.ZERO_VALUE;

                    // Linked exits of the order, of type 3, moved inside the period reduce the
                    // balance before the percentage is applied.
                    while (rset.next()) {
                        calc = calc.subtract(BigDecimalUtil.getRounded(rset.getBigDecimal("QTDNEG"), 2));
                    }

                    // The break is the running balance times the contract percentage over 100,
                    // rounded to 2 places. For example, a balance of 1000.00 at 0.5 gives 5.00.
                    // The balance is then reduced by that break, so the next period starts from
                    // 995.00.
                    quebra = BigDecimalUtil.getRounded(calc.multiply(perQuebra, MATH_CTX).divide(BigDecimalUtil.CEM_VALUE), 2);
                    quebrAcu = quebrAcu.add(quebra);
                    // Break already posted for this order under the break operation type is
                    // deducted from the accumulated amount in every charged period.
                    quebrAcu = quebrAcu.subtract(getQuebraApurPediAnt(jdbc, nuNotaPed, tipOperQuebra));
                    calc = calc.subtract(quebra);
                    // The next period starts at this period's end date.
                    dtInicio.setTime(dtFinal.getTime());
                }
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
            return quebrAcu;
        } finally {
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbc);
        }
        return quebrAcu;
    }

    /**
     * Metodo utilizado para buscar as quebras apuradas em um pedido
     *
     * @param jdbc
     * @param nuNota
     * @param codTip
     *
     * @return BigDecimal
     * @throws Exception
     */
    public static BigDecimal getQuebraApurPediAnt(JdbcWrapper jdbc, BigDecimal nuNota, BigDecimal codTip) throws Exception {
        // Sums item quantities of released notes derived from this order under the given operation
        // type, matched by item sequence. A SUM over no rows is null and counts as zero.
        BigDecimal vlrQuebra = BigDecimalUtil.ZERO_VALUE;
        NativeSql sql = new NativeSql(jdbc);
        ResultSet rset = null;

        try {
            sql.appendSql(" SELECT ");
            sql.appendSql(" 	SUM( I.QTDNEG ) AS TOTAL");
            sql.appendSql(" FROM ");
            sql.appendSql(" 	TGFITE I ");
            sql.appendSql(" WHERE ");
            sql.appendSql(" 	I.NUNOTA IN( ");
            sql.appendSql(" 		SELECT ");
            sql.appendSql(" 			NUNOTA ");
            sql.appendSql(" 		FROM ");
            sql.appendSql(" 			TGFVAR ");
            sql.appendSql(" 		WHERE ");
            sql.appendSql(" 			STATUSNOTA = 'L' ");
            sql.appendSql(" 			AND SEQUENCIA = I.SEQUENCIA ");
            sql.appendSql(" 			AND NUNOTA IN( ");
            sql.appendSql(" 				SELECT ");
            sql.appendSql(" 					NUNOTA ");
            sql.appendSql(" 				FROM ");
            sql.appendSql(" 					TGFCAB ");
            sql.appendSql(" 				WHERE ");
            sql.appendSql(" 					CODTIPOPER = :CODTIPOPER ");
            sql.appendSql(" 					AND NUNOTAORIG = :NUNOTAORIG ");
            sql.appendSql(" 			) ");
            sql.appendSql(" 	) ");

            sql.setNamedParameter("CODTIPOPER", codTip);
            sql.setNamedParameter("NUNOTAORIG", nuNota);

            rset = sql.executeQuery();

            while (rset.next()) {
                vlrQuebra = vlrQuebra.add(rset.getBigDecimal("TOTAL") != null ? rset.getBigDecimal("TOTAL") : BigDecimalUtil.ZERO_VALUE);
            }
        } finally {
            // The session belongs to the caller and is left open here.
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
        }
        return vlrQuebra;
    }

    /**
     * Metodo que retorna o nome referente ao tipo do pedido para envio ao JSON
     *
     * @param tipCobKit
     * @return
     */
    public static String getTipospedidos(String tipCobKit) {
        // Null and any unknown code fall through to devolução.
        if ("9".equals(tipCobKit)) {
            return WARRANT;
        } else if ("P".equals(tipCobKit)) {
            return PROCURACAO;
        } else {
            return PD_DEVOLUCAO;
        }
    }

}
