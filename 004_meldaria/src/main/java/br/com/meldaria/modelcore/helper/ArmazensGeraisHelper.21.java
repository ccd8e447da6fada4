package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import org.springframework.jdbc.support.JdbcUtils;

public class ArmazensGeraisHelper {
    private static final String SAIDAS = I18nServerSideBundle.getString("msgSaida", ArmazensGeraisHelper.class);
    private static final String ENTRADA = I18nServerSideBundle.getString("msgEntrada", ArmazensGeraisHelper.class);

    /**
     * Resgata os detalhes para extrato de quebra
     *
     * @param numContrato           Numero do contrato
     * @param dataInicio            Data inicial
     * @param dataFinal             Data Final (quando nula, usa a data de termino do contrato)
     * @param codServ               Codigo do servico
     * @param perCobr               Periodicidade de cobranca
     * @param projetarQuebraTecnica Indica se a quebra tecnica deve ser projetada
     * @param dataProjetada         Data usada na projecao
     * @return JsonObject
     * @throws Exception
     */
    public static JsonObject getDetailFatContQuebraTec(BigDecimal numContrato, Date dataInicio, Date dataFinal, BigDecimal codServ, String perCobr, Boolean projetarQuebraTecnica, Timestamp dataProjetada) throws Exception {
        JdbcWrapper jdbc = null;

        JsonArray listTaskArray = new JsonArray();
        String tipoQuebra = "";

        ResultSet rset = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            tipoQuebra = getTipoQuebra(numContrato, jdbc);

            // A missing end date falls back to the contract's DTTERMINO. Only the transbordo and
            // technical branches use the period.
            if (dataFinal == null) {
                dataFinal = NativeSql.getTimestamp("DTTERMINO", "TCSCON", "NUMCONTRATO = ?", numContrato);
            }

            BigDecimal saldo;
            BigDecimal somaQuebras = BigDecimalUtil.ZERO_VALUE;
            SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
            boolean relatorioExtProd = JapeSession.getPropertyAsBoolean("arm.gerar.extrato.produtor", false);


            // Exempt contracts are listed only when the property is enabled. Otherwise no branch
            // matches and servicosItens stays empty.
            if ("I".equals(tipoQuebra) && relatorioExtProd) {
                rset = ArmazensGeraisHelper.getResultIsentoQuebra(numContrato, jdbc);
                saldo = BigDecimalUtil.ZERO_VALUE;
                while (rset.next()) {
                    JsonObject listTask = new JsonObject();
                    listTask.addProperty("NUNOTA", rset.getString("NUNOTA"));
                    listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
                    listTask.addProperty("TIPISENCAO", rset.getString("TIPISENCAO"));


                    listTask.addProperty("DTMOV", formatador.format(rset.getDate("DTMOV")));
                    listTask.addProperty("VLQUEBRA", BigDecimalUtil.ZERO_VALUE);
                    listTask.addProperty("QUEBRACUM", BigDecimalUtil.ZERO_VALUE);
                    // Here every TIPMOV other than 'N' or '1' counts as an exit and lowers the
                    // saldo.
                    if (!"N".equals(rset.getString("TIPMOV")) && !"1".equals(rset.getString("TIPMOV"))) {
                        listTask.addProperty("TIPO", SAIDAS);
                        listTask.addProperty("PESOTOTALSAIDAS", ArmazensGeraisHelper.getTruncarValores(BigDecimalUtil.getRounded(rset.getBigDecimal("QUANTIDADE"), 2), 0));
                        listTask.addProperty("PESOTOTALENTRADAS", BigDecimalUtil.ZERO_VALUE);
                        saldo = saldo.subtract((ArmazensGeraisHelper.getTruncarValores(BigDecimalUtil.getRounded(rset.getBigDecimal("QUANTIDADE"), 2), 0)));

                    } else {
                        listTask.addProperty("TIPO", ENTRADA);
                        listTask.addProperty("PESOTOTALENTRADAS", ArmazensGeraisHelper.getTruncarValores(BigDecimalUtil.getRounded(rset.getBigDecimal("QUANTIDADE"), 2), 0));
                        listTask.addProperty("PESOTOTALSAIDAS", BigDecimalUtil.ZERO_VALUE);
                        saldo = saldo.add((ArmazensGeraisHelper.getTruncarValores(BigDecimalUtil.getRounded(rset.getBigDecimal("QUANTIDADE"), 2), 0)));

                    }
                    // SALDO is the running balance after this row, in result set order.
                    listTask.addProperty("SALDO", saldo);
                    listTaskArray.add(listTask);
                }
            } else if ("M".equals(tipoQuebra)) {
                rset = ArmazensGeraisHelper.getResultQuebraMassa(numContrato, jdbc);
                JsonObject listTask = new JsonObject();
                saldo = BigDecimalUtil.ZERO_VALUE;
                while (rset.next()) {
                    listTask = new JsonObject();
                    listTask.addProperty("NUNOTA", rset.getString("NUNOTA"));
                    listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));

                    listTask.addProperty("DTMOV", formatador.format(rset.getDate("DTMOV")));
                    listTask.addProperty("QUANTIDADE", BigDecimalUtil.getRounded(rset.getBigDecimal("QUANTIDADE"), 2));
                    // When the note has no classification result, the contract's standard humidity
                    // is shown instead.
                    listTask.addProperty("UMIENTRASAIDA", BigDecimalUtil.getRounded(rset.getBigDecimal("RESULTADO") != null ? rset.getBigDecimal("RESULTADO") : rset.getBigDecimal("UMIDPADRA"), 2));
                    listTask.addProperty("UMIPADRAO", BigDecimalUtil.getRounded(rset.getBigDecimal("UMIDPADRA"), 2));
                    listTask.addProperty("UMICONSID", BigDecimalUtil.getRounded(rset.getBigDecimal("CONSIDERADA"), 2));
                    listTask.addProperty("TIPO", rset.getString("TIPMOV") != null && "3".equals(rset.getString("TIPMOV")) ? SAIDAS : ENTRADA);
                    // The query returns only 'N', '1' and '3', so exits are always '3'. A row of
                    // any other type would leave the peso columns unset and the saldo unchanged.
                    if (!"N".equals(rset.getString("TIPMOV")) && !"1".equals(rset.getString("TIPMOV"))) {
                        if ("3".equals(rset.getString("TIPMOV"))) {
                            listTask.addProperty("PESOTOTALSAIDAS", ArmazensGeraisHelper.getTruncarValores(BigDecimalUtil.getRounded(rset.getBigDecimal("QUANTIDADE"), 2), 0));
                            listTask.addProperty("PESOTOTALENTRADAS", BigDecimalUtil.ZERO_VALUE);
                            saldo = saldo.subtract((ArmazensGeraisHelper.getTruncarValores(BigDecimalUtil.getRounded(rset.getBigDecimal("QUANTIDADE"), 2), 0)));
                            listTask.addProperty("ARMTIPAPU", rset.getString("ARMTIPAPU"));
                        }
                    } else {
                        listTask.addProperty("PESOTOTALENTRADAS", ArmazensGeraisHelper.getTruncarValores(BigDecimalUtil.getRounded(rset.getBigDecimal("QUANTIDADE"), 2), 0));
                        listTask.addProperty("PESOTOTALSAIDAS", BigDecimalUtil.ZERO_VALUE);
                        saldo = saldo.add((ArmazensGeraisHelper.getTruncarValores(BigDecimalUtil.getRounded(rset.getBigDecimal("QUANTIDADE"), 2), 0)));

                    }
                    listTask.addProperty("SALDO", saldo);
                    listTaskArray.add(listTask);
                }
            } else if ("B".equals(tipoQuebra)) {
                rset = ArmazensGeraisHelper.getResultTransbordo(dataInicio, dataFinal, numContrato, jdbc);
                saldo = BigDecimalUtil.ZERO_VALUE;
                while (rset.next()) {
                    // In transbordo only TIPMOV '3' is an exit. Every other movement type is
                    // handled as an entry.
                    if ("3".equals(rset.getString("TIPMOV"))) {
                        JsonObject listTask = new JsonObject();
                        listTask.addProperty("NUNOTA", rset.getString("NUNOTA"));
                        listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
                        listTask.addProperty("DTMOV", formatador.format(rset.getDate("DTMOV")));
                        listTask.addProperty("QUANTIDADE", BigDecimalUtil.getRounded(rset.getBigDecimal("ENTRADAS"), 2));
                        listTask.addProperty("VLQUEBRA", BigDecimalUtil.ZERO_VALUE);
                        listTask.addProperty("TRASTOTAL", BigDecimalUtil.ZERO_VALUE);
                        listTask.addProperty("PESOTOTALENTRADAS", BigDecimalUtil.getRounded(rset.getBigDecimal("ENTRADAS"), 2));
                        // Exit rows only repeat the quebra accumulated so far. Only entry rows add
                        // to it.
                        listTask.addProperty("QUEBRACUM", somaQuebras);
                        saldo = saldo.subtract((BigDecimalUtil.getRounded(rset.getBigDecimal("ENTRADAS"), 2)));
                        listTask.addProperty("SALDO", saldo);
                        listTask.addProperty("TIPO", SAIDAS);
                        listTask.addProperty("ARMTIPAPU", rset.getString("ARMTIPAPU"));
                        listTaskArray.add(listTask);
                    } else {

                        // A missing VALQUEBTRANS counts as zero, so the row adds nothing to the
                        // accumulated quebra.
                        BigDecimal vlrQueTrans = BigDecimalUtil.getRounded(rset.getBigDecimal("VALQUEBTRANS") == null ? BigDecimalUtil.ZERO_VALUE : rset.getBigDecimal("VALQUEBTRANS"), 2);

                        JsonObject listTask = new JsonObject();
                        listTask.addProperty("NUNOTA", rset.getString("NUNOTA"));
                        listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
                        listTask.addProperty("DTMOV", formatador.format(rset.getDate("DTMOV")));
                        listTask.addProperty("QUANTIDADE", BigDecimalUtil.getRounded(rset.getBigDecimal("ENTRADAS"), 2));
                        listTask.addProperty("VLQUEBRA", vlrQueTrans);
                        // TRASTOTAL is ENTRADAS times VALQUEBTRANS/100, passed through
                        // getTruncarValores with 0 and then rounded to 2 places. For example,
                        // 12345.67 with 0.25 gives 30.864175 before getTruncarValores.
                        listTask.addProperty("TRASTOTAL", BigDecimalUtil.getRounded(ArmazensGeraisHelper.getTruncarValores(rset.getBigDecimal("ENTRADAS").multiply(vlrQueTrans.divide(BigDecimalUtil.CEM_VALUE), MATH_CTX), 0), 2));
                        // This must be the same expression as TRASTOTAL and the saldo deduction,
                        // so that QUEBRACUM and SALDO stay consistent row by row.
                        somaQuebras = somaQuebras.add(BigDecimalUtil.getRounded(ArmazensGeraisHelper.getTruncarValores(rset.getBigDecimal("ENTRADAS").multiply(vlrQueTrans.divide(BigDecimalUtil.CEM_VALUE), MATH_CTX), 0), 2));
                        listTask.addProperty("PESOTOTALENTRADAS", BigDecimalUtil.getRounded(rset.getBigDecimal("ENTRADAS"), 2));
                        listTask.addProperty("QUEBRACUM", somaQuebras);
                        saldo = saldo.add((BigDecimalUtil.getRounded(rset.getBigDecimal("ENTRADAS"), 2)));
                        // On an entry row the saldo grows by the entry and shrinks by its
                        // transbordo quebra. For example, 1000 entering at 0.5% adds 1000 and
                        // removes 5.
                        saldo = saldo.subtract(BigDecimalUtil.getRounded(ArmazensGeraisHelper.getTruncarValores(rset.getBigDecimal("ENTRADAS").multiply(vlrQueTrans.divide(BigDecimalUtil.CEM_VALUE), MATH_CTX), 0), 2));
                        listTask.addProperty("SALDO", saldo);
                        listTask.addProperty("TIPO", ENTRADA);
                        listTaskArray.add(listTask);
                    }
                }
            } else if ("T".equals(tipoQuebra)) {
                Map<String, BigDecimal> mapIsencaoQuebraPorData = ArmazensGeraisHelper.getMapIsencaoQuebraPorData(jdbc,numContrato,formatador);
                rset = ArmazensGeraisHelper.getResultDetalheQuebraTec(dataInicio, dataFinal, numContrato, jdbc);

                boolean isQuebraComum = false;
                String perCon = null;

                // Primeira leitura: identifica quebra comum e a periodicidade do contrato
                while (rset.next()){
                    // A single row with COBPROQUE null or 'N' marks the whole contract as common
                    // quebra. perCon keeps the PERCOBRA of the last row read.
                    if (rset.getString("COBPROQUE") == null || "N".equals(rset.getString("COBPROQUE"))){
                        isQuebraComum = true;
                    }
                    perCon= rset.getString("PERCOBRA");
                }

                // The first loop consumed the cursor, so it is rewound here for the second pass in
                // popularResponseFaturamentoDetalheQuebraTecnica. This needs a scrollable result
                // set.
                rset.beforeFirst();

                // A periodicity passed by the caller takes precedence over the one read from the
                // contract rows.
                listTaskArray = ArmazensGeraisHelper.popularResponseFaturamentoDetalheQuebraTecnica(dataFinal, dataInicio, new SimpleDateFormat("dd/MM/yyyy"), rset, perCobr == null ? perCon : perCobr, isQuebraComum, projetarQuebraTecnica, dataProjetada, mapIsencaoQuebraPorData);
            }

        } finally {
            JdbcWrapper.closeSession(jdbc);
            JdbcUtils.closeResultSet(rset);
        }

        // The response always has servicosItens (possibly empty) and TIPOQUEBRA.tipo holding the
        // contract's quebra type.
        JsonObject agent = new JsonObject();
        JsonObject list = new JsonObject();
        agent.addProperty("tipo", tipoQuebra);

        list.add("servicosItens", listTaskArray);
        list.add("TIPOQUEBRA", agent);

        return list;
    }

    /**
     * This gives 64 significant digits with HALF_UP rounding for the quebra multiplications. Final
     * scale comes only from getTruncarValores and getRounded.
     */
    private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

    private static ResultSet getResultQuebraMassa(BigDecimal numContrato, JdbcWrapper jdbc) throws Exception {
        boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");
        NativeSql sql = new NativeSql(jdbc);

        sql.appendSql(" SELECT ");
        sql.appendSql(" \tCAB.NUNOTA, ");
        sql.appendSql(" \tCAB.NUMNOTA, ");
        // The day is truncated by onlydate, and the same expression must appear in GROUP BY and
        // ORDER BY. Rows come out by day and then by note, which is the order in which saldo
        // accumulates.
        sql.appendSql(" \tonlydate(CAB.DTMOV) AS DTMOV, ");
        sql.appendSql(" \tCLR.RESULTADO, ");
        // Item quantities are summed per note, so each note yields one row for each distinct
        // classification result.
        sql.appendSql(" \tSUM( ITE.QTDNEG ) AS QUANTIDADE, ");
        sql.appendSql(" \tCON.UMIDPADRA, ");
        sql.appendSql(" \tCASE ");
        // The considered humidity is the lower of measured and standard. For example, 14.5
        // measured against 13 standard gives 13. A null RESULTADO fails the comparison and falls
        // to UMIDPADRA.
        sql.appendSql(" \t\tWHEN CLR.RESULTADO <= CON.UMIDPADRA THEN CLR.RESULTADO ");
        sql.appendSql(" \t\tELSE CON.UMIDPADRA ");
        sql.appendSql(" \tEND AS CONSIDERADA, ");
        sql.appendSql(" \tCAB.TIPMOV, ");
        sql.appendSql(" \tSUM( ITE.QTDNEG *( CASE WHEN CLR.RESULTADO <= CON.UMIDPADRA THEN CLR.RESULTADO ELSE CON.UMIDPADRA END )) AS TOTAL, ");
        sql.appendSql(" \tTIO.ARMTIPAPU ");
        sql.appendSql(" FROM ");
        sql.appendSql(" \tTGFCAB CAB ");
        sql.appendSql(" \tLEFT JOIN TGFITE ITE ON(CAB.NUNOTA = ITE.NUNOTA) ");
        sql.appendSql(" \tLEFT JOIN TCSCON CON ON(CAB.NUMCONTRATO = CON.NUMCONTRATO AND CON.TIPOARM = 'A') ");
        sql.appendSql(" \tLEFT JOIN TGACLL CLL ON(CAB.NUNOTA = CLL.NUNOTA) ");
        sql.appendSql(" \tLEFT JOIN TGACLR CLR ON(CLR.NUCLL = CLL.NUCLL ");
        sql.appendSql(" \t) ");
        // With third-party stock control on, operation types that update only the contract balance
        // are accepted as well as those that update stock.
        if(armControlaEstTerc){
            sql.appendSql(" \tINNER JOIN TGFTOP TIO ON (CAB.CODTIPOPER = TIO.CODTIPOPER AND CAB.DHTIPOPER = TIO.DHALTER AND (TIO.ATUALEST IN('E', 'B' ) OR TIO.ATUSALDOCONT IN('E', 'B' ))) ");
        }else{
            sql.appendSql(" \tINNER JOIN TGFTOP TIO ON (CAB.CODTIPOPER = TIO.CODTIPOPER AND CAB.DHTIPOPER = TIO.DHALTER AND TIO.ATUALEST IN('E', 'B' )) ");
        }
        sql.appendSql(" WHERE ");
        sql.appendSql(" \tCAB.NUMCONTRATO = :NUMCONTRATO ");
        sql.appendSql(" \tAND CAB.TIPMOV IN( ");
        sql.appendSql(" \t\t'N', '1', '3' )");
        // This keeps only results for the contract's classification code, plus notes with no
        // result, so that unclassified notes still appear.
        sql.appendSql(" \tAND (CLR.CODCLC IN (SELECT CLR.CODCLC FROM TGACLL CLL, TGACLR CLR WHERE CLR.NUCLL = CLL.NUCLL AND CLR.CODCLC = CON.CODCLC) ");
        sql.appendSql(" \t\t  OR (CLR.RESULTADO IS NULL)) ");
        sql.appendSql(" GROUP BY ");
        sql.appendSql(" \tCAB.NUNOTA, ");
        sql.appendSql(" \tCAB.NUMNOTA, ");
        sql.appendSql(" \tonlydate(CAB.DTMOV), ");
        sql.appendSql(" \tCLR.RESULTADO, ");
        sql.appendSql(" \tCON.UMIDPADRA, ");
        sql.appendSql(" \tCAB.TIPMOV, ");
        sql.appendSql(" \tTIO.ARMTIPAPU ");
        sql.appendSql(" ORDER BY ");
        sql.appendSql(" \tonlydate(CAB.DTMOV), ");
        sql.appendSql(" \tCAB.NUNOTA ");


        sql.setNamedParameter("NUMCONTRATO", numContrato);
        return sql.executeQuery();
    }

    public static String getValidaPendenciaFinanceiraEstoqueDisponivel(BigDecimal numContrato, JdbcWrapper jdbc) throws Exception {
        String atuaEst = NativeSql.getString("CON.VALPEDFIN", "TCSCON CON", "CON.NUMCONTRATO =  ?", numContrato);
        // A contract without VALPEDFIN is treated as "N".
        return atuaEst == null ? "N" : atuaEst;
    }
}
