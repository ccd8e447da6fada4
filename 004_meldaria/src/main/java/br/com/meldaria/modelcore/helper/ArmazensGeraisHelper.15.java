package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import org.springframework.jdbc.support.JdbcUtils;

public class ArmazensGeraisHelper {
    /**
     * Labels are read once, when the class loads.
     */
    private static final String SERVICO = I18nServerSideBundle.getString("msgServico", ArmazensGeraisHelper.class);
    private static final String ESTOQUE = I18nServerSideBundle.getString("msgEstoque", ArmazensGeraisHelper.class);
    private static final String PERCENTUAL = I18nServerSideBundle.getString("msgPercentual", ArmazensGeraisHelper.class);
    private static final String FINAL_DO_CONTRATO = I18nServerSideBundle.getString("msgFinalContrato", ArmazensGeraisHelper.class);
    private static final String QUINZENAL = I18nServerSideBundle.getString("msgQuinzenal", ArmazensGeraisHelper.class);
    private static final String MENSAL = I18nServerSideBundle.getString("msgMensal", ArmazensGeraisHelper.class);
    /**
     * With 64 digits and HALF_UP, a non-terminating quotient is rounded instead of making
     * BigDecimal.divide throw.
     */
    private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

    /**
     * Função que retorna um Object onde teremos um array de contratos datado
     *
     * @param codParc      Parceiro para filtro
     * @param codEmpr      Empresa para filtro
     * @param nuContrato   Contrato para filtro
     * @param codProd      produto para filtro
     * @param codSaf       safra para filtro
     * @param status       status para filtro
     * @param dataInic     data inicial para comparação
     * @param dataFin      data final para comparação
     * @param optionsListGrupo Lista de grupos
     * @return retorna o objeto com o array de contrados
     * @throws Exception ex
     */
    public static JsonObject getInfoFatCont(BigDecimal nuContrato, BigDecimal codParc, BigDecimal codEmpr, BigDecimal codSaf, BigDecimal codProd, String status, Timestamp dataInic, Timestamp dataFin, String optionsListGrupo) throws Exception {
        JdbcWrapper jdbc = null;
        JsonArray listTaskArray = new JsonArray();
        BigDecimal retencao = BigDecimalUtil.ZERO_VALUE;
        ResultSet rset1 = null;
        ResultSet rset = null;
        NativeSql sql1 = null, sql2 = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            // When no start date is given, the contract date is used. This also makes the date
            // filter below apply to every entry.
            if (dataInic == null) {
                dataInic = NativeSql.getTimestamp("DTCONTRATO", "TCSCON", "NUMCONTRATO = :NUMCONTRATO", nuContrato);
            }
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            // Invoiced entries are loaded first, so each computed period can update them or be
            // skipped as already present.
            listTaskArray.addAll(addContratosArmazenagensFaturados(codParc, codEmpr, nuContrato, codProd, jdbc, "E", codSaf, dataInic, dataFin, status, optionsListGrupo));
            sql1 = new NativeSql(jdbc);
            sql1.appendSql(" SELECT ");
            sql1.appendSql(" 	CON.NUMCONTRATO, CON.FORMFATEXPREC, CON.TIPCOBR,");
            sql1.appendSql(" 	NULLVALUE( ");
            sql1.appendSql(" 		CON.DTREFEXPREC, ");
            sql1.appendSql(" 		CON.DTCONTRATO ");
            sql1.appendSql(" 	) AS DATEREF, ");
            sql1.appendSql(" 	CON.PERCOBRA ");
            sql1.appendSql(" FROM ");
            sql1.appendSql(" 	TCSCON CON ");
            // Each filter applies only when its value is above zero. The value must not be null,
            // because compareTo(null) throws NullPointerException.
            if (BigDecimalUtil.ZERO_VALUE.compareTo(codProd) < 0) {
                sql1.appendSql(" JOIN TCSPSC PSC ON CON.NUMCONTRATO = PSC.NUMCONTRATO ");
            }
            sql1.appendSql(" WHERE ");
            sql1.appendSql(" 	CON.NUMCONTRATO IS NOT NULL ");
            if (BigDecimalUtil.ZERO_VALUE.compareTo(nuContrato) < 0) {
                sql1.appendSql(" AND CON.NUMCONTRATO =:NUMCONTRATO ");
                sql1.setNamedParameter("NUMCONTRATO", nuContrato);
            }
            if (BigDecimalUtil.ZERO_VALUE.compareTo(codParc) < 0) {
                sql1.appendSql(" AND CON.CODPARC =:CODPARC ");
                sql1.setNamedParameter("CODPARC", codParc);
            }
            if (BigDecimalUtil.ZERO_VALUE.compareTo(codEmpr) < 0) {
                sql1.appendSql(" AND CON.CODEMP =:CODEMP ");
                sql1.setNamedParameter("CODEMP", codEmpr);
            }
            if (BigDecimalUtil.ZERO_VALUE.compareTo(codSaf) < 0) {
                sql1.appendSql(" AND CON.CODSAF =:CODSAF ");
                sql1.setNamedParameter("CODSAF", codSaf);
            }
            // Groups are bound as parameters. A "${NULL}" item also admits contracts with no
            // group.
            if (optionsListGrupo != null && !optionsListGrupo.isEmpty()) {
                sql1.appendSql(" AND (CON.GRUPO IN ( ");
                appendListaGrupos(sql1, optionsListGrupo);
                sql1.appendSql(" ) ");
                if (optionsListGrupo.contains("${NULL}")) {
                    sql1.appendSql(" OR CON.GRUPO IS NULL )");
                } else {
                    sql1.appendSql(")");
                }
            }
            validaCodigoProduto(codProd, sql1);
            CentralCertificacaoUtils.FiltroCentral filtroCentral = CentralCertificacaoUtils.buildRegraCentral((BigDecimal) JapeSessionContext.getProperty("usuario_logado"), "Empresa", "CON", "CODEMP");

            if (filtroCentral.getWhere() != null) {
                sql1.appendSql(" AND ").appendSql(filtroCentral.getWhere());
            }
            // Groups by every selected column, so the product join still returns one row per
            // contract.
            sql1.appendSql(" GROUP BY ");
            sql1.appendSql(" 	CON.NUMCONTRATO, CON.FORMFATEXPREC,CON.TIPCOBR,");
            sql1.appendSql(" 	CON.PERCOBRA, ");
            sql1.appendSql(" 	CON.DTREFEXPREC, ");
            sql1.appendSql(" 	CON.DTCONTRATO ");
            sql1.appendSql(" ORDER BY ");
            sql1.appendSql(" 	CON.NUMCONTRATO ");
            rset = sql1.executeQuery();

            SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
            while (rset.next()) {
                // Contracts with TIPCOBR "I" get no periods.
                if ("I".equals(rset.getString("TIPCOBR"))) {
                    continue;
                }
                Calendar dtInicio = new GregorianCalendar();
                dtInicio.setTimeInMillis(rset.getDate("DATEREF").getTime());
                Calendar dtFinal = new GregorianCalendar();
                dtFinal.setTime(dtInicio.getTime());
                Calendar dtHoje = new GregorianCalendar();
                dtHoje.setTimeInMillis(TimeUtils.getToday());
                Calendar dtFinals = new GregorianCalendar();
                // Builds consecutive periods from DATEREF until the one that reaches today. Each
                // period starts where the previous dtFinal landed.
                while (dtHoje.compareTo(dtFinal) >= 0) {
                    if ("Q".equals(rset.getString("PERCOBRA"))) {
                        // avança até o primeiro dia da quinzena seguinte
                        int quinzena = (int) dtFinal.get(Calendar.DATE) / 16;
                        while (quinzena == (int) dtFinal.get(Calendar.DATE) / 16) {
                            dtFinal.add(Calendar.DATE, 1);
                        }
                        dtFinals.setTime(dtFinal.getTime());
                        dtFinals.add(Calendar.DATE, -1);
                    } else if ("M".equals(rset.getString("PERCOBRA"))) {
                        // Moves to the last day of the month, then one day on, so dtFinal is the
                        // next period's first day and dtFinals is the month end. A start on the
                        // 10th covers the 10th to the month's last day.
                        dtFinal.setTimeInMillis(TimeUtils.getMonthEnd(dtFinal.getTimeInMillis()));
                        dtFinal.add(Calendar.DATE, 1);
                        dtFinals.setTime(dtFinal.getTime());
                        dtFinals.add(Calendar.DATE, -1);
                    } else {
                        // Any other periodicity makes a single period ending today, so the loop
                        // stops after it at the equality check below.
                        dtFinal.setTime(dtHoje.getTime());
                        dtFinals.setTime(dtFinal.getTime());
                    }
                    try {
                        sql2 = ArmazensGeraisHelper.getResultSetExpRecp(jdbc, dtInicio, dtFinals, rset.getBigDecimal("NUMCONTRATO"));
                        rset1 = sql2.executeQuery();
                        BigDecimal total = BigDecimalUtil.ZERO_VALUE;
                        BigDecimal total2 = BigDecimalUtil.ZERO_VALUE;
                        BigDecimal total3 = BigDecimalUtil.ZERO_VALUE;
                        // Reset per period, since retencao is declared outside the loop.
                        retencao = BigDecimalUtil.ZERO_VALUE;
                        JsonObject listTask = new JsonObject();
                        while (rset1.next()) {
                            BigDecimal vlrNeg = rset1.getBigDecimal("QTDNEG");
                            // When FORMFATEXPREC is "S", the quantity is replaced by the
                            // weighing-based weight. The flag passed is whether QTDPESAGEM exceeds
                            // 1.
                            if ("S".equals(rset.getString("FORMFATEXPREC"))) {
                                if (rset1.getBigDecimal("QTDPESAGEM").compareTo(new BigDecimal(1)) > 0) {
                                    vlrNeg = calcularPesoLiquidoPara2Pesagens(jdbc, rset1.getBigDecimal("NUNOTA"), true);
                                } else {
                                    vlrNeg = calcularPesoLiquidoPara2Pesagens(jdbc, rset1.getBigDecimal("NUNOTA"), false);
                                }
                            }
                            // These properties are overwritten on every row, so the entry keeps
                            // the last row's labels while the totals accumulate over all rows.
                            listTask.addProperty("CODPROD",rset1.getBigDecimal("CODPROD"));
                            listTask.addProperty("DESCRPROD",rset1.getString("DESCRPROD"));
                            listTask.addProperty("NUMCONTRATO", rset1.getString("NUMCONTRATO"));
                            listTask.addProperty("CODPARC", rset1.getString("CODPARC"));
                            listTask.addProperty("NOME", rset1.getString("NOME"));
                            listTask.addProperty("TIPCOBR", rset1.getString("TIPCOBR").equals("P") ? PERCENTUAL : "Valor");
                            listTask.addProperty("GRUPO", rset1.getString("GRUPO"));
                            listTask.addProperty("CODFATCONT", BigDecimalUtil.ZERO_VALUE);
                            if (rset1.getString("TIPCOBR").equals("P") && rset1.getBigDecimal("DIACARENCEX") != null) {
                                listTask.addProperty("DIACARENCEX", rset1.getBigDecimal("DIACARENCEX").compareTo(BigDecimalUtil.ZERO_VALUE) == 0 ? ESTOQUE : SERVICO);
                            }
                            total = total.add(BigDecimalUtil.getRounded(vlrNeg, 2));
                            if ("P".equals(rset1.getString("TIPCOBR"))) {
                                if (rset1.getBigDecimal("DIACARENCEX") != null && rset1.getBigDecimal("DIACARENCEX").compareTo(BigDecimalUtil.ZERO_VALUE) == 0) {
                                    // A percentage contract with zero DIACARENCEX retains quantity
                                    // × contract value / 100, rounded to 2 places. For example
                                    // 1000 × 2.5 / 100 = 25.00.
                                    retencao = retencao.add(BigDecimalUtil.getRounded(vlrNeg.multiply(getValorTotalContrato(jdbc, rset1.getBigDecimal("NUCLL"), rset1.getBigDecimal("TABPRECUMI"), rset1.getString("TIPCOBR")), BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE), 2));
                                } else {
                                    // Otherwise the row's own RETENCAO is used, and null counts as
                                    // zero.
                                    retencao = retencao.add(rset1.getBigDecimal("RETENCAO") == null ? BigDecimalUtil.ZERO_VALUE : rset1.getBigDecimal("RETENCAO"));
                                }
                            } else {
                                if ("V".equals(rset1.getString("TIPCOBR"))) {
                                    // Quantity is turned into sacks by UNICONVSC, and each row's
                                    // value is rounded before summing. For example 6000 / 60 = 100
                                    // sacks, and 100 × 3.50 = 350.00. A zero UNICONVSC makes
                                    // divide throw ArithmeticException.
                                    total3 = total3.add(vlrNeg.divide(rset1.getBigDecimal("UNICONVSC"), MATH_CTX));
                                    total2 = total2.add(BigDecimalUtil.getRounded((vlrNeg.divide(rset1.getBigDecimal("UNICONVSC"), MATH_CTX)).multiply(getValorTotalContrato(jdbc, rset1.getBigDecimal("NUCLL"), rset1.getBigDecimal("TABPRECUMI"), rset1.getString("TIPCOBR")), BigDecimalUtil.MATH_CTX), 2));
                                }
                            }

                            if ("F".equals(rset1.getString("PERCOBRA"))) {
                                listTask.addProperty("PERCOBRA", FINAL_DO_CONTRATO);
                            } else {
                                if ("M".equals(rset1.getString("PERCOBRA"))) {
                                    listTask.addProperty("PERCOBRA", MENSAL);
                                } else {
                                    listTask.addProperty("PERCOBRA", QUINZENAL);
                                }
                            }
                            listTask.addProperty("DATAINICIO", formatador.format(dtInicio.getTime()));
                            listTask.addProperty("DATAFINAL", formatador.format(dtFinals.getTime()));
                        }
                        // Only periods with a positive total quantity produce an entry.
                        if (BigDecimalUtil.ZERO_VALUE.compareTo(total) < 0) {
                            listTask.addProperty("PESOTOTAL", BigDecimalUtil.getRounded(total, 2));
                            listTask.addProperty("SACOSTOTAL", BigDecimalUtil.getRounded(total3, 2));
                            listTask.addProperty("TOTAL", BigDecimalUtil.getRounded(total2, 2));
                            listTask.addProperty("RETENCOES", BigDecimalUtil.getRounded(retencao, 2));
                            BigDecimal valorDesconto = ArmazensGeraisHelper.totalDescArmazenagensFaturados(rset.getBigDecimal("NUMCONTRATO"), dtInicio.getTime(), dtFinals.getTime(), jdbc, "E", rset.getString("PERCOBRA"));
                            // Transfer and invoiced values are zero for a computed period, so the
                            // net amount is just total2 minus the discount.
                            BigDecimal valorTrans = BigDecimalUtil.ZERO_VALUE;
                            BigDecimal valorFatura = BigDecimalUtil.ZERO_VALUE;
                            BigDecimal valorLiq = total2.subtract(valorDesconto);
                            BigDecimal valorLiqAFat = total2.subtract(valorDesconto);
                            listTask.addProperty("STATUS", getStatusTransferencia(BigDecimalUtil.getRounded(valorLiqAFat, 2), BigDecimalUtil.getRounded(total2, 2)));
                            listTask.addProperty("VLRFATURADO", BigDecimalUtil.getRounded(valorFatura, 2));
                            listTask.addProperty("VLRDESC", BigDecimalUtil.getRounded(valorDesconto, 2));
                            listTask.addProperty("VLRTRANS", BigDecimalUtil.getRounded(valorTrans, 2));
                            listTask.addProperty("VLRLIQ", BigDecimalUtil.getRounded(valorLiq, 2));
                            listTask.addProperty("VLRLIQFAT", BigDecimalUtil.getRounded(valorLiqAFat, 2));
                            for (JsonElement lancamento : listTaskArray) {
                                JsonObject lancamentoJson = lancamento.getAsJsonObject();
                                if ("Final do Contrato".equals(lancamentoJson.get("PERCOBRA").getAsString())) {
                                    // End-of-contract entries show the contract's DTTERMINO, or
                                    // the current period end when that is null.
                                    Timestamp dataFinalTCSCON = NativeSql.getTimestamp("DTTERMINO", "TCSCON", "NUMCONTRATO = :NUMCONTRATO", lancamentoJson.get("NUMCONTRATO").getAsString());
                                    if (dataFinalTCSCON == null) {
                                        lancamentoJson.addProperty("DATAFINAL", formatador.format(dtFinals.getTime()));
                                    } else {
                                        lancamentoJson.addProperty("DATAFINAL", formatador.format(dataFinalTCSCON));
                                    }
                                }
                                // A computed period matches an already invoiced entry of the same
                                // contract and start day. It also needs the same end day, unless
                                // the entry is end of contract. Dates are compared as dd/MM/yyyy
                                // text, so the time of day never matters.
                                if (listTask.getAsJsonObject().get("NUMCONTRATO").getAsString().equals(lancamentoJson.get("NUMCONTRATO").getAsString()) &&
                                        listTask.getAsJsonObject().get("DATAINICIO").getAsString().equals(lancamentoJson.get("DATAINICIO").getAsString()) &&
                                        (!"Final do Contrato".equals(lancamentoJson.get("PERCOBRA").getAsString()) && listTask.getAsJsonObject().get("DATAFINAL").getAsString().equals(lancamentoJson.get("DATAFINAL").getAsString()) ||
                                                "Final do Contrato".equals(lancamentoJson.get("PERCOBRA").getAsString()))) {
                                    lancamentoJson.addProperty("SACOSTOTAL", listTask.getAsJsonObject().get("SACOSTOTAL").getAsString());
                                    lancamentoJson.addProperty("PESOTOTAL", listTask.getAsJsonObject().get("PESOTOTAL").getAsString());
                                    lancamentoJson.addProperty("TOTAL", listTask.getAsJsonObject().get("TOTAL").getAsString());
                                    // Net amount is TOTAL minus discount, transfer and invoiced
                                    // values. For example 500.00 - 20.00 - 30.00 - 400.00 = 50.00.
                                    BigDecimal vlrLiq = listTask.getAsJsonObject().get("TOTAL").getAsBigDecimal().subtract(lancamentoJson.get("VLRDESC").getAsBigDecimal()).subtract(lancamentoJson.get("VLRTRANS").getAsBigDecimal()).subtract(lancamentoJson.get("VLRFATURADO").getAsBigDecimal());
                                    lancamentoJson.addProperty("STATUS", getStatusTransferencia(BigDecimalUtil.getRounded(vlrLiq, 2), BigDecimalUtil.getRounded(listTask.getAsJsonObject().get("TOTAL").getAsBigDecimal(), 2)));
                                    lancamentoJson.addProperty("VLRLIQ", vlrLiq);
                                    lancamentoJson.addProperty("VLRLIQFAT", vlrLiq);
                                }
                            }
                            if (verificaArray(listTaskArray, listTask)) {
                                listTaskArray.add(listTask);
                            }
                        }
                        // The next period begins on the day after this period's dtFinals. The loop
                        // leaves early only when dtFinal equals today exactly.
                        dtInicio.setTime(dtFinal.getTime());
                        if (dtHoje.compareTo(dtFinal) != 0) continue;
                        break;
                    } finally {
                        NativeSql.releaseResources(sql2);
                        JdbcUtils.closeResultSet(rset1);
                    }
                }
            }
        } finally {
            NativeSql.releaseResources(sql1);
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql2);
            JdbcUtils.closeResultSet(rset1);
            JdbcWrapper.closeSession(jdbc);
        }
        JsonArray listTaskArrayAux = new JsonArray();
        for (JsonElement quebra : listTaskArray) {
            JsonObject ultQuebra = quebra.getAsJsonObject();
            if (status != null) {
                // Quotes and spaces are removed and commas become dashes, so "'F', 'P'" becomes
                // "F-P".
                String statuss = status.replace("'", "").replace(" ", "").replace(",", "-");
                if (statuss.indexOf(ultQuebra.get("STATUS").getAsString() == "Fechado" ? "F" : ultQuebra.get("STATUS").getAsString() == "Parcial" ? "P" : "A") >= 0) {
                    // Kept entries must start on or after dataInic and end on or before dataFin.
                    // Either bound may be absent.
                    if (dataInic == null && dataFin == null) {
                        listTaskArrayAux.add(ultQuebra);
                    } else {
                        Date dtIni = dataInic != null ? new java.util.Date(dataInic.getTime()) : null;
                        Date dtFin = dataFin != null ? new java.util.Date(dataFin.getTime()) : null;
                        Date dtIniApur = new SimpleDateFormat("dd/MM/yyyy").parse(ultQuebra.get("DATAINICIO").getAsString());
                        Date dtFinApur = new SimpleDateFormat("dd/MM/yyyy").parse(ultQuebra.get("DATAFINAL").getAsString());
                        if (dataInic != null && dataFin != null) {
                            if (dtIniApur.compareTo(dtIni) >= 0 && dtFinApur.compareTo(dtFin) <= 0)
                                listTaskArrayAux.add(ultQuebra);
                        } else if (dataInic != null && dataFin == null) {
                            if (dtIniApur.compareTo(dtIni) >= 0) listTaskArrayAux.add(ultQuebra);
                        } else if (dataInic == null && dataFin != null) {
                            if (dtFinApur.compareTo(dtFin) <= 0) listTaskArrayAux.add(ultQuebra);
                        }
                    }
                }
            } else {
                // A null status keeps every entry and skips the date checks as well.
                listTaskArrayAux.add(ultQuebra);
            }
        }

        JsonObject list = new JsonObject();
        list.add("contrato", listTaskArrayAux);
        return list;
    }

    /**
     * Splits a comma-separated list into bound parameters :GRUPO0, :GRUPO1 and so on. Single
     * quotes group text, a doubled quote inside quotes is a literal quote, and whitespace outside
     * quotes is dropped. For example "'A', 'B''C', D" gives A, B'C and D.
     */
    private static void appendListaGrupos(NativeSql sql, String grupos) throws Exception {
        List<String> valores = new ArrayList<>();
        StringBuilder atual = new StringBuilder();
        boolean aspas = false;
        for (int i = 0; i < grupos.length(); i++) {
            char c = grupos.charAt(i);
            if (c == '\'') {
                if (aspas && i + 1 < grupos.length() && grupos.charAt(i + 1) == '\'') {
                    atual.append(c);
                    i++;
                } else {
                    aspas = !aspas;
                }
            } else if (c == ',' && !aspas) {
                valores.add(atual.toString());
                atual.setLength(0);
            } else if (aspas || !Character.isWhitespace(c)) {
                atual.append(c);
            }
        }
        // The last value is always added, so an empty trailing item or empty input binds an empty
        // string.
        valores.add(atual.toString());
        for (int i = 0; i < valores.size(); i++) {
            sql.appendSql(i > 0 ? ", :GRUPO" + i : ":GRUPO" + i);
            sql.setNamedParameter("GRUPO" + i, valores.get(i));
        }
    }

    /**
     * Sums VLRSERVTRANS of this contract's records that fall wholly inside the window. A null sum
     * counts as zero.
     */
    public static BigDecimal totalTransArmazenagensFaturados(BigDecimal nuContrato, Date dtInicio, Date dtFinal, JdbcWrapper jdbc, String tipFat) throws Exception {
        BigDecimal total = BigDecimalUtil.ZERO_VALUE;
        NativeSql sql1 = new NativeSql(jdbc);
        ResultSet rset = null;
        try {
            sql1.appendSql(" SELECT SUM(VLRSERVTRANS) AS TOTAL ");
            sql1.appendSql(" FROM ");
            sql1.appendSql(" 	TGATRA");
            sql1.appendSql(" WHERE ");
            sql1.appendSql(" 	NUMCONTRATO = :NUMCONTRATO");
            sql1.appendSql(" 	AND DATAINICIO >= :DATAINICIO ");
            sql1.appendSql(" 	AND DATAFINAL <= :DATAFINAL ");
            sql1.setNamedParameter("NUMCONTRATO", nuContrato);
            sql1.setNamedParameter("DATAINICIO", convertDataTimeStamp(dtInicio, true));
            sql1.setNamedParameter("DATAFINAL", convertDataTimeStamp(dtFinal, false));
            rset = sql1.executeQuery();
            while (rset.next()) {
                total = total.add(rset.getBigDecimal("TOTAL") != null ? rset.getBigDecimal("TOTAL") : BigDecimalUtil.ZERO_VALUE);
            }
        } finally {
            NativeSql.releaseResources(sql1);
            JdbcUtils.closeResultSet(rset);
        }
        return total;
    }

}
