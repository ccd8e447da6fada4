package br.com.meldaria.modelcore.helper;

import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Builds the technical-loss ("quebra") rows for a contract's movements and sums loss balances held
 * in JSON rows.
 */
public class ArmazensGeraisHelper {

    private static final String SAIDAS = I18nServerSideBundle.getString("msgSaida", ArmazensGeraisHelper.class);

    private static final String ENTRADA = I18nServerSideBundle.getString("msgEntrada", ArmazensGeraisHelper.class);

    /**
     * Every division by 100 or 15 uses this context. BigDecimal.divide without one throws on
     * non-terminating results such as 1/15.
     */
    private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

    /**
     * rset11 is read in several passes and rewound with beforeFirst, so it must be scrollable;
     * JDBC throws for forward-only result sets. perQuebra "Q" means fortnightly periods, "D" and
     * "F" are day-based, and any other value is treated as monthly. The returned rows are sorted
     * by NUNOTA.
     */
    private static List<ApuracaoQubrTec> popularResponseFaturamentoDetalheQuebraTecnica2(Date dataFim, Date dataInicio, SimpleDateFormat formatador, ResultSet rset11, String perQuebra, boolean isQuebraComun) throws Exception {
        List<ApuracaoQubrTec> apuracoes = new ArrayList<>();
        Calendar dtAux = new GregorianCalendar();
        dtAux.setTimeInMillis(dataInicio.getTime());
        // The window start sits one day before dataInicio, so a movement dated on dataInicio falls
        // inside the first (dtInicio, dtFinal] window.
        dtAux.add(Calendar.DATE, -1);
        Calendar dtInicio = new GregorianCalendar();
        dtInicio.setTimeInMillis(dtAux.getTimeInMillis());
        Calendar dtFinal = new GregorianCalendar();
        Calendar dtFinalAux = new GregorianCalendar();
        dtFinal.setTimeInMillis(dataInicio.getTime());
        dtFinalAux.setTimeInMillis(dataInicio.getTime());
        Calendar dtHoje = new GregorianCalendar();
        Calendar dtPrimeiraQueForCarencia = new GregorianCalendar();
        dtHoje.setTimeInMillis(TimeUtils.getToday());
        BigDecimal totalEntr = BigDecimalUtil.ZERO_VALUE;
        BigDecimal vlrQuebra;
        BigDecimal totalGeral = BigDecimalUtil.ZERO_VALUE;
        BigDecimal valorQuebra = BigDecimalUtil.ZERO_VALUE;
        int dias;
        BigDecimal qtdRegistos = BigDecimalUtil.ZERO_VALUE;
        boolean isPrimeiro = true;
        BigDecimal periodoCob = BigDecimalUtil.ZERO_VALUE;
        BigDecimal tipOperQuebra = (BigDecimal) MGECoreParameter.getParameter("mgearmazem.gerar.nf.top.quebra");
        Calendar dtMovs = new GregorianCalendar();
        Calendar dtCarenciaPeriodo = new GregorianCalendar();
        boolean isPedidoApurQuebra = MGECoreParameter.getParameterAsBoolean("mgearmazem.apur.quebra.ped.dev");
        BigDecimal tipOper;
        String tipoIsencao = "D";
        BigDecimal ttt;
        BigDecimal totalGeralDias;
        BigDecimal totalProxQue;
        // Only the first row sets the reference movement date and grace. The remaining rows are
        // read but ignored, and this pass leaves the cursor after the last row.
        while (rset11.next()) {
            if (isPrimeiro) {
                dtMovs.setTimeInMillis(rset11.getDate("DTMOV").getTime());
                // With exemption "P", DIACARENC counts whole periods and is applied per row
                // further down, so no grace days are added here. Otherwise a null or negative
                // DIACARENC becomes 0 days.
                if ("P".equalsIgnoreCase(rset11.getString("TIPISENCAO")) && !BigDecimalUtil.isNullOrZero(rset11.getBigDecimal("DIACARENC"))) {
                    periodoCob = BigDecimalUtil.ZERO_VALUE;
                    tipoIsencao = "P";
                } else {
                    periodoCob = rset11.getBigDecimal("DIACARENC") != null && rset11.getBigDecimal("DIACARENC").compareTo(BigDecimalUtil.ZERO_VALUE) >= 0 ? rset11.getBigDecimal("DIACARENC") : BigDecimalUtil.ZERO_VALUE;
                }
                isPrimeiro = false;
            }
        }
        // When this parameter is on, grace days are always dropped and every row is flagged
        // exempt.
        if (isPedidoApurQuebra) {
            periodoCob = BigDecimalUtil.ZERO_VALUE;
        }
        // day of month / 16 tells the fortnight: 0 for days 1-15, 1 for days 16-31
        if (!"D".equals(perQuebra) && !"F".equals(perQuebra)) {
            // Moves to the first day of the next fortnight. Example: Mar 10 plus 3 grace days
            // gives Mar 13 (index 0), which advances to Mar 16. From Mar 20 (index 1) it advances
            // to Apr 1.
            if ("Q".equals(perQuebra)) {
                dtMovs.add(Calendar.DATE, periodoCob.intValue());
                dtPrimeiraQueForCarencia.setTimeInMillis(dtMovs.getTimeInMillis());
                int quinzena = dtPrimeiraQueForCarencia.get(Calendar.DATE) / 16;
                while (quinzena == dtPrimeiraQueForCarencia.get(Calendar.DATE) / 16) {
                    dtPrimeiraQueForCarencia.add(Calendar.DATE, 1);
                }
            } else {
                // In monthly mode the start ends up as the first day of the month after
                // dataInicio's month, because the next two lines replace the value.
                dtMovs.add(Calendar.DATE, periodoCob.intValue());
                dtPrimeiraQueForCarencia.setTimeInMillis(dtMovs.getTimeInMillis());
                dtPrimeiraQueForCarencia.setTimeInMillis(TimeUtils.getMonthEnd(dtFinal.getTimeInMillis()));
                dtPrimeiraQueForCarencia.add(Calendar.DATE, 1);
            }
        } else {
            // Day-based start is the day after movement plus grace. Example: Mar 10 with 5 grace
            // days gives Mar 16.
            dtPrimeiraQueForCarencia.setTimeInMillis(dtMovs.getTimeInMillis());
            dtPrimeiraQueForCarencia.add(Calendar.DATE, periodoCob.intValue() + 1);
        }
        // Only for day-based exemption: a reference date past the end of dataInicio's period is
        // pulled back to the start of the following period.
        if (!"D".equals(perQuebra) && !"F".equals(perQuebra) && "D".equalsIgnoreCase(tipoIsencao)) {
            if ("Q".equals(perQuebra)) {
                int quinzena = dtFinalAux.get(Calendar.DATE) / 16;
                while (quinzena == dtFinalAux.get(Calendar.DATE) / 16) {
                    dtFinalAux.add(Calendar.DATE, 1);
                }
            } else {
                dtFinalAux.setTimeInMillis(TimeUtils.getMonthEnd(dtFinalAux.getTimeInMillis()));
                dtFinalAux.add(Calendar.DATE, 1);
            }
            if (dtFinalAux.compareTo(dtMovs) == -1) {
                dtMovs.setTimeInMillis(dtFinalAux.getTimeInMillis());
            }
        }
        // Clears hour, minute and second so the start date compares with movement dates by day.
        dtPrimeiraQueForCarencia.set(Calendar.HOUR_OF_DAY, 0);
        dtPrimeiraQueForCarencia.set(Calendar.MINUTE, 0);
        dtPrimeiraQueForCarencia.set(Calendar.SECOND, 0);
        // Rewinds the cursor that the first pass consumed.
        rset11.beforeFirst();
        Calendar dtIniciosss = new GregorianCalendar();
        Calendar dtIniciosssss = new GregorianCalendar();
        Calendar dtFinals = new GregorianCalendar();
        dtIniciosss.setTimeInMillis(dtFinal.getTimeInMillis());
        dtIniciosssss.setTimeInMillis(dtFinal.getTimeInMillis());
        dtFinals.setTimeInMillis(dtFinal.getTimeInMillis());
        dtIniciosss.add(Calendar.DATE, periodoCob.intValue());
        int quinzena2 = dtIniciosss.get(Calendar.DATE) / 16;
        quinzena2 = dtIniciosssss.get(Calendar.DATE) / 16;
        while (quinzena2 == dtIniciosssss.get(Calendar.DATE) / 16) {
            dtIniciosssss.add(Calendar.DATE, 1);
        }
        Calendar dtMov2;
        while (quinzena2 == dtIniciosss.get(Calendar.DATE) / 16) {
            dtIniciosss.add(Calendar.DATE, 1);
        }
        // One iteration per period, from dataInicio until the period start passes today. Each
        // iteration first moves dtFinal to the next period start, then rescans every row.
        while (dtHoje.compareTo(dtFinal) >= 0) {
            if (!"D".equals(perQuebra) && !"F".equals(perQuebra)) {
                if ("Q".equals(perQuebra)) {
                    quinzena2 = dtFinal.get(Calendar.DATE) / 16;
                    while (quinzena2 == dtFinal.get(Calendar.DATE) / 16) {
                        dtFinal.add(Calendar.DATE, 1);
                    }
                    quinzena2 = dtFinals.get(Calendar.DATE) / 16;
                    while (quinzena2 == dtFinals.get(Calendar.DATE) / 16) {
                        dtFinals.add(Calendar.DATE, 1);
                    }
                } else {
                    dtFinal.setTimeInMillis(TimeUtils.getMonthEnd(dtFinal.getTimeInMillis()));
                    dtFinal.add(Calendar.DATE, 1);
                    dtFinals.setTimeInMillis(TimeUtils.getMonthEnd(dtFinals.getTimeInMillis()));
                    dtFinals.add(Calendar.DATE, 1);
                }
            } else {
                dtFinal.add(Calendar.DATE, 1);
                dtFinals.add(Calendar.DATE, 1);
            }
            tipOper = BigDecimalUtil.ZERO_VALUE;
            rset11.beforeFirst();
            while (rset11.next()) {
                Calendar dtMov;
                dtMov = new GregorianCalendar();
                dtMov2 = new GregorianCalendar();
                vlrQuebra = rset11.getBigDecimal("QUEBRATEC") == null ? BigDecimalUtil.ZERO_VALUE : rset11.getBigDecimal("QUEBRATEC");
                dtMov.setTimeInMillis(rset11.getDate("DTMOV").getTime());
                dtMov2.setTimeInMillis(rset11.getDate("DTMOV").getTime());
                // This is a substring test on "N-1", so TIPMOV "N" or "1" gets the grace days
                // added to its projected date. "2" does not, although the test below accepts it as
                // an entry.
                if ("N-1".indexOf(rset11.getString("TIPMOV")) >= 0) {
                    dtMov.add(Calendar.DATE, periodoCob.intValue());
                }
                tipOper = rset11.getBigDecimal("CODTIPOPER");
                ApuracaoQubrTec apuracao = new ApuracaoQubrTec();
                apuracao.setNuNota(rset11.getBigDecimal("NUNOTA"));
                apuracao.setNumNota(rset11.getBigDecimal("NUMNOTA"));
                BigDecimal peso2 = rset11.getBigDecimal("TOTAL");
                BigDecimal totalGeral2 = peso2 != null ? peso2 : BigDecimalUtil.ZERO_VALUE;
                apuracao.setDataInicio(new Date(dtPrimeiraQueForCarencia.getTimeInMillis()));
                apuracao.setDataFinal(new Date(dtFinal.getTimeInMillis()));
                apuracao.setDataProj(new Date(dtMov.getTimeInMillis()));
                apuracao.setDataMov(rset11.getDate("DTMOV"));
                qtdRegistos = qtdRegistos.add(new BigDecimal(1));
                apuracao.setDataMov(rset11.getDate("DTMOV"));
                if (isPedidoApurQuebra) {
                    apuracao.setTipIsensao(true);
                } else {
                    apuracao.setTipIsensao("P".equalsIgnoreCase(rset11.getString("TIPISENCAO")));
                }
                BigDecimal totalGeralDias2;
                // TIPMOV N, 1 or 2 counts as an entry. A row whose CODTIPOPER equals the loss-note
                // parameter is a loss note. Everything else is an output.
                if ("N-1-2".indexOf(rset11.getString("TIPMOV")) >= 0) {
                    apuracao.setQtdEntrada(totalGeral2);
                    dias = 0;
                    // Entries are priced only in the period whose window (dtInicio, dtFinal] holds
                    // the reference date. That date comes from the first row, so it is the same
                    // for every row.
                    if (dtInicio.compareTo(dtMovs) < 0 && dtFinal.compareTo(dtMovs) >= 0) {
                        dias = diferencaDatasEmDias(dtMov, dtFinal) - 1;
                        Calendar dtIniciossss = new GregorianCalendar();
                        dtIniciossss.setTimeInMillis(dtFinal.getTimeInMillis());
                        // While the projected date is not before the period end, the end moves
                        // forward one period at a time. Anything other than "Q" steps monthly
                        // here.
                        while (dias < 0) {
                            if ("Q".equals(perQuebra)) {
                                quinzena2 = dtIniciossss.get(Calendar.DATE) / 16;
                                while (quinzena2 == dtIniciossss.get(Calendar.DATE) / 16) {
                                    dtIniciossss.add(Calendar.DATE, 1);
                                }
                            } else {
                                dtIniciossss.setTimeInMillis(TimeUtils.getMonthEnd(dtIniciossss.getTimeInMillis()));
                                dtIniciossss.add(Calendar.DATE, 1);
                            }
                            dias = diferencaDatasEmDias(dtMov, dtIniciossss) - 1;
                        }
                        // Period-count grace moves the projected date forward DIACARENC period
                        // starts. Example: fortnightly with 2 periods, Mar 10 becomes Mar 16 and
                        // then Apr 1.
                        if ("P".equalsIgnoreCase(rset11.getString("TIPISENCAO")) && !BigDecimalUtil.isNullOrZero(rset11.getBigDecimal("DIACARENC"))) {
                            int diasCar = rset11.getBigDecimal("DIACARENC").intValue();
                            dtCarenciaPeriodo.setTimeInMillis(dtMov.getTimeInMillis());
                            // Period-count grace only works with "Q" or "M". Any other period
                            // aborts the calculation with CORE_E07042.
                            if (!"Q".equals(perQuebra) && !"M".equals(perQuebra)) {
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07042",
                                        new Exception("O contrato " + rset11.getString("NUMCONTRATO")
                                                + I18nServerSideBundle.getString(
                                                        "msgConfigNaoPermitida",
                                                        ArmazensGeraisHelper.class)));
                            }

                            // A zero or negative DIACARENC leaves the projected date at the
                            // movement date.
                            for (int i = 0; i < diasCar; ++i) {
                                int quinzenaa;
                                if ("Q".equals(perQuebra)) {
                                    quinzenaa = dtCarenciaPeriodo.get(Calendar.DATE) / 16;
                                    while (quinzenaa == dtCarenciaPeriodo.get(Calendar.DATE) / 16) {
                                        dtCarenciaPeriodo.add(Calendar.DATE, 1);
                                    }
                                } else if ("M".equals(perQuebra)) {
                                    dtCarenciaPeriodo.setTimeInMillis(TimeUtils.getMonthEnd(dtCarenciaPeriodo.getTimeInMillis()));
                                    dtCarenciaPeriodo.add(Calendar.DATE, 1);
                                }
                            }
                            apuracao.setDataProj(new Date(dtCarenciaPeriodo.getTimeInMillis()));
                        }
                        ttt = BigDecimalUtil.ZERO_VALUE;
                        ttt = totalGeral2 != null ? totalGeral2 : BigDecimalUtil.ZERO_VALUE;
                        ttt = BigDecimalUtil.getRounded(ttt, 2);
                        ttt = BigDecimalUtil.getRounded(ttt, 2);
                        totalEntr = totalEntr.add(BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(totalGeral2 != null ? totalGeral2 : BigDecimalUtil.ZERO_VALUE, 2), 2));
                        totalGeralDias2 = BigDecimal.ZERO;
                        // Daily loss is qty × pct/100 / 15 × dias, with 15 fixed even for monthly
                        // periods. Example: 1000 × 0.3% = 3, divided by 15 gives 0.2 per day, and
                        // 12 days give 2.4. When dias is 0 the loss is 0.
                        if (dias != 0) {
                            totalGeralDias2 = ttt.multiply(vlrQuebra.divide(BigDecimalUtil.CEM_VALUE, MATH_CTX)).divide(new BigDecimal(15), MATH_CTX)
                                    .multiply(new BigDecimal(dias));
                        }
                        // Full-rate loss on the unrounded quantity. The part not charged in this
                        // period goes to VlrProxQ. Example: 3 - 2.4 = 0.6.
                        totalProxQue = totalGeral2.multiply(vlrQuebra.divide(BigDecimalUtil.CEM_VALUE, MATH_CTX));
                        totalGeral = totalGeral.add(totalGeralDias2);
                        apuracao.setVlrDia(totalGeralDias2);
                        apuracao.setVlrProxQ(totalProxQue.subtract(totalGeralDias2));
                        // Running total of entry losses. An output row below replaces this value
                        // with its own loss.
                        valorQuebra = valorQuebra.add(totalGeralDias2);
                        apuracao.setVlrQuebra(totalGeralDias2);
                        apuracao.setVlrQuebraAcum(valorQuebra != null ? valorQuebra : BigDecimalUtil.ZERO_VALUE);
                        apuracao.setPerQuebra(vlrQuebra != null ? vlrQuebra : BigDecimalUtil.ZERO_VALUE);
                        apuracao.setQtdDia(BigDecimalUtil.valueOf(dias));
                        apuracao.setQtdSaida(BigDecimalUtil.ZERO_VALUE);
                        apuracao.setTipMov(ENTRADA);
                        apuracao.setCarencia(true);
                        apuracoes.add(apuracao);
                        // Entry rows skip the NUNOTA duplicate check that loss notes and outputs
                        // go through.
                        continue;
                    } else {
                        // Outside the pricing window the row is not added in this period.
                        dias = diferencaDatasEmDias(dtMov, dtPrimeiraQueForCarencia) - 1;
                    }
                } else if (tipOperQuebra.compareTo(tipOper) == 0) {
                    apuracao.setTipMov("Nota Quebra");
                    apuracao.setQtdSaida(totalGeral2);
                    apuracao.setQtdEntrada(BigDecimalUtil.ZERO_VALUE);
                    apuracao.setQtdSaida(totalGeral2);
                    apuracao.setQtdEntrada(BigDecimalUtil.ZERO_VALUE);
                    // Rows are rescanned every period, so this check keeps each loss note to one
                    // row per NUNOTA.
                    if (!isExistNote(apuracoes, apuracao.getNuNota())) {
                        apuracoes.add(apuracao);
                        continue;
                    }
                } else {
                    apuracao.setQtdSaida(totalGeral2);
                    apuracao.setQtdEntrada(BigDecimalUtil.ZERO_VALUE);
                    apuracao.setTipMov(SAIDAS);
                    // Output loss is TOTAL × pct / 100 with no daily proration. Example: 500 × 0.3
                    // / 100 = 1.5.
                    valorQuebra = rset11.getBigDecimal("TOTAL").multiply(vlrQuebra, MATH_CTX);
                    valorQuebra = valorQuebra.divide(BigDecimalUtil.CEM_VALUE, MATH_CTX);
                    apuracao.setVlrQuebra(valorQuebra);
                    apuracao.setVlrDia(BigDecimalUtil.ZERO_VALUE);
                    apuracao.setPerQuebra(vlrQuebra);
                    apuracao.setVlrQuebraAcum(valorQuebra);
                    apuracao.setQtdDia(BigDecimalUtil.ZERO_VALUE);
                    apuracao.setCarencia(false);
                    if (!isExistNote(apuracoes, apuracao.getNuNota())) {
                        apuracoes.add(apuracao);
                    }
                }
            }
            // The next period's window starts where this one ended.
            if (dtIniciosss.compareTo(dtFinal) < 0 && dtFinal.compareTo(dtMovs) > 0) {
                dtInicio.setTime(dtFinal.getTime());
            } else {
                dtInicio.setTime(dtFinal.getTime());
            }
        }
        // Collections.sort is stable, so rows with the same NUNOTA keep the order in which the
        // periods added them.
        Collections.sort(apuracoes, new Comparator<ApuracaoQubrTec>() {
            @Override
            public int compare(ApuracaoQubrTec a1, ApuracaoQubrTec a2) {
                return a1.getNuNota().compareTo(a2.getNuNota());
            }
        });
        return apuracoes;
    }

    /**
     * Adds QUEBRA for "QUEBRA" rows and subtracts PESOTOTALSAIDAS for "Nota Quebra" rows, matching
     * MOVIMENTO case-insensitively. QUEBRAISENTA is subtracted on any row that has it, whatever
     * its MOVIMENTO. An empty array gives 0.
     */
    private static BigDecimal getSaldoUltimaQuebra(JsonArray listTaskArray) throws Exception {
        BigDecimal quebraTotal = BigDecimalUtil.ZERO_VALUE;
        for (int i = 0; i < listTaskArray.size(); i++) {
            JsonObject explrObject = listTaskArray.get(i).getAsJsonObject();
            if (explrObject.get("MOVIMENTO") != null && "QUEBRA".equalsIgnoreCase(explrObject.get("MOVIMENTO").getAsString())) {
                quebraTotal = quebraTotal.add(validJson(explrObject.get("QUEBRA")));
            } else if (explrObject.get("MOVIMENTO") != null && "Nota Quebra".equalsIgnoreCase(explrObject.get("MOVIMENTO").getAsString())) {
                quebraTotal = quebraTotal.subtract(validJson(explrObject.get("PESOTOTALSAIDAS")));
            }
            if (explrObject.get("QUEBRAISENTA") != null) {
                quebraTotal = quebraTotal.subtract(explrObject.get("QUEBRAISENTA").getAsBigDecimal());
            }
        }
        return quebraTotal;
    }

    /**
     * Matches by numeric value through compareTo, so 1 and 1.00 count as the same note. A null
     * nuNota always gives false.
     */
    private static boolean isExistNote(List<ApuracaoQubrTec> listTaskArray, BigDecimal nuNota) {
        boolean isExist = false;
        if (nuNota != null) {
            for (ApuracaoQubrTec apuracaoQubrTec : listTaskArray) {
                if (nuNota.compareTo(apuracaoQubrTec.getNuNota()) == 0) {
                    isExist = true;
                }
            }
        }
        return isExist;
    }

}
