package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import org.springframework.jdbc.support.JdbcUtils;

public class ArmazensGeraisHelper {

	/**
	 * This is a localized text, so saída rows are matched only when tipMov carries the same
	 * message text (case-insensitive).
	 */
	private static final String SAIDAS = I18nServerSideBundle.getString("msgSaida", ArmazensGeraisHelper.class);
	/**
	 * A MathContext is needed because dividing by the row count can be non-terminating (for
	 * example 10/3). Without it, BigDecimal.divide would throw ArithmeticException.
	 */
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);
	private static Logger log = Logger.getLogger(ArmazensGeraisHelper.class);

	private static JsonArray popularResponseFaturamentoDetalheQuebraTecnica( Date dataFim, Date dataInicio, SimpleDateFormat formatador, ResultSet rset1, String perQuebra, boolean isQuebraComun, Boolean projetarQuebraTecnica, Timestamp dtProjetada, Map<String, BigDecimal> mapIsencaoQuebraPorData) throws Exception {

		JsonArray listTaskArray = new JsonArray();
		List<ApuracaoQubrTec> apuracoes = popularResponseFaturamentoDetalheQuebraTecnica2(dataFim, dataInicio, formatador, rset1, perQuebra, isQuebraComun);
		if (apuracoes.size() > 0) {
			// This uses ApuracaoQubrTec's natural order. The first element seeds the period start
			// (its movement date) and the first period end (its dataInicio).
			Collections.sort(apuracoes);
			boolean isPrimeiraQuebra = true;
			Calendar dtFinal = new GregorianCalendar();
			Calendar dtInicio = new GregorianCalendar();
			dtInicio.setTimeInMillis(apuracoes.size() > 0 ? apuracoes.get(0).getDataMov().getTime() : new Date().getTime());
			dtFinal.setTimeInMillis(apuracoes.size() > 0 ? apuracoes.get(0).dataInicio.getTime() : new Date().getTime());
			Calendar dtHoje = new GregorianCalendar();
			Calendar dtHojes = new GregorianCalendar();
			if (projetarQuebraTecnica) {
				dtHoje.setTime(dtProjetada);
				if ("Q".equals(perQuebra)) {
					// Day/16 is 0 for days 1-15 and 1 for days 16-31. Stepping until it changes
					// lands on the 16th or on the 1st of the next month, which is the start of the
					// next fortnight.
					int quinzena = dtHoje.get(Calendar.DAY_OF_MONTH)/16;
					while (quinzena == dtHoje.get(Calendar.DAY_OF_MONTH)/16) {
						dtHoje.add(Calendar.DAY_OF_MONTH, 1);
					}
				} else if ("M".equals(perQuebra)) {
					dtHoje.setTimeInMillis(TimeUtils.getMonthEnd(dtHoje.getTimeInMillis()));
					dtHoje.add(Calendar.DATE,1);
				}
				dtHojes.setTime(dtProjetada);
			} else {
				// Without a projection, periods run up to today plus 16 days, but dtHojes stays at
				// today, so Quebra rows are only produced for periods that close by today.
				dtHoje.add(Calendar.DAY_OF_MONTH, 16);
			}
			Calendar dtInicioAux = new GregorianCalendar();
			dtInicioAux.setTimeInMillis(apuracoes.size() > 0 ? apuracoes.get(0).getDataMov().getTime() : new Date().getTime());
			// Clamping dtFinal guarantees the period loop runs at least once.
			if (dtHoje.compareTo(dtFinal) < 0) {
				dtFinal.setTimeInMillis((dtHoje.getTimeInMillis()));
			}
			BigDecimal saldo = BigDecimalUtil.ZERO_VALUE;
			BigDecimal saldoAux = BigDecimalUtil.ZERO_VALUE;
			BigDecimal quebraAcum = BigDecimalUtil.ZERO_VALUE;
			BigDecimal quebraAnt = BigDecimalUtil.ZERO_VALUE;
			Calendar dtMov = new GregorianCalendar();
			Calendar dtProj = new GregorianCalendar();
			BigDecimal vlrQuebraAcu = BigDecimalUtil.ZERO_VALUE;

			// Each pass covers the half-open period [dtInicio, dtFinal) and then advances both
			// bounds by one period of perQuebra.
			while (dtHoje.compareTo(dtFinal) >= 0) {
				for (ApuracaoQubrTec apuracaoQubrTec : apuracoes) {
					dtMov.setTimeInMillis(apuracaoQubrTec.getDataMov().getTime());
					dtProj.setTimeInMillis(apuracaoQubrTec.getDataProj().getTime());
					// The balance uses the projected date, while the listed movement rows use the
					// movement date.
					if ((dtInicio.compareTo(dtProj) <= 0) && (dtFinal.compareTo(dtProj) > 0)) {
						saldoAux = saldoAux.add(getTruncarValores(apuracaoQubrTec.getQtdEntrada().subtract(apuracaoQubrTec.getQtdSaida()), 0));
					}
					if ((dtInicio.compareTo(dtMov) <= 0) && (dtFinal.compareTo(dtMov) > 0)) {
						JsonObject listTask = new JsonObject();
						listTask.addProperty("NUNOTA", apuracaoQubrTec.getNuNota());
						listTask.addProperty("NUMNOTA", apuracaoQubrTec.getNumNota());
						listTask.addProperty("QUEBRA", "");
						listTask.addProperty("DTMOV", formatador.format(apuracaoQubrTec.getDataMov()));
						listTask.addProperty("DTPROJ", formatador.format(apuracaoQubrTec.getDataProj()));
						listTask.addProperty("DTINIC", formatador.format(apuracaoQubrTec.getDataInicio()));
						listTask.addProperty("DTFINAL", formatador.format(apuracaoQubrTec.getDataFinal()));
						listTask.addProperty("PESOTOTALENTRADAS", apuracaoQubrTec.getQtdEntrada());
						listTask.addProperty("VALORDIA", "");
						listTask.addProperty("DIA", apuracaoQubrTec.getQtdDia());
						listTask.addProperty("PROXQUE", apuracaoQubrTec.getVlrProxQ());
						listTask.addProperty("PESOTOTALSAIDAS", apuracaoQubrTec.getQtdSaida());
						listTask.addProperty("MOVIMENTO", apuracaoQubrTec.getTipMov());
						// Nota Quebra rows move the accumulated quebra but leave the saldo
						// unchanged.
						if ("Nota Quebra".equalsIgnoreCase(apuracaoQubrTec.getTipMov())) {
							vlrQuebraAcu = vlrQuebraAcu.subtract(getTruncarValores(apuracaoQubrTec.getQtdSaida(),0));
							listTask.addProperty("QUEBRACUM", vlrQuebraAcu);
						} else if (SAIDAS.equalsIgnoreCase(apuracaoQubrTec.getTipMov())) {
							quebraAcum = quebraAcum.subtract(getTruncarValores(apuracaoQubrTec.getVlrQuebra(),0));
							listTask.addProperty("QUEBRACUM", "");
							saldo = saldo.add(getTruncarValores(apuracaoQubrTec.getQtdEntrada().subtract(apuracaoQubrTec.getQtdSaida()),0));
						} else {
							quebraAnt = quebraAnt.add(apuracaoQubrTec.getVlrQuebra() != null ? apuracaoQubrTec.getVlrQuebra() : BigDecimalUtil.ZERO_VALUE);
							quebraAcum = quebraAcum.add(getTruncarValores(apuracaoQubrTec.getVlrQuebra() != null ? apuracaoQubrTec.getVlrQuebra() : BigDecimalUtil.ZERO_VALUE,0));
							saldo = saldo.add(getTruncarValores(apuracaoQubrTec.getQtdEntrada().subtract(apuracaoQubrTec.getQtdSaida()),0));
						}
						listTask.addProperty("SALDO", saldo);
						listTaskArray.add(listTask);
					}
				}
				// A Quebra row is only produced once the period has closed on or before today or
				// the projected date.
				if (dtHojes.compareTo(dtFinal) >= 0) {
					JsonObject listTask = new JsonObject();
					listTask.addProperty("NUNOTA", "");
					listTask.addProperty("NUMNOTA", "");
					BigDecimal totalQueTec= BigDecimalUtil.ZERO_VALUE;
					Date dataMovimento = new Date(dtFinal.getTimeInMillis());
					if (saldo.compareTo(BigDecimal.ZERO) > 0) { // Não havendo saldo não há que se cobrar quebra
						totalQueTec = getTruncarValores(ArmazensGeraisHelper.sumQuebras(apuracoes, new Date(dtInicioAux.getTimeInMillis()), new Date(dtFinal.getTimeInMillis()), new Date(dtInicio.getTimeInMillis()), isPrimeiraQuebra, isQuebraComun, mapIsencaoQuebraPorData, formatador),2);
						log.debug("Procurando DTMOV no map de isencao: " + dataMovimento);
						if (mapIsencaoQuebraPorData != null && mapIsencaoQuebraPorData.get(formatador.format(dataMovimento)) != null) {
							// Se houver isenção para esta movimentação, tratar este valor
							BigDecimal vlrIsencao = mapIsencaoQuebraPorData.get(formatador.format(dataMovimento));
							listTask.addProperty("QUEBRAISENTA", vlrIsencao); // Preenchendo campo com quebra desta data isenta

							// Descontar a quebra isenta do acumulado e somá-la ao saldo
							vlrQuebraAcu = vlrQuebraAcu.subtract(vlrIsencao);
							saldo = saldo.add(vlrIsencao);
						}
					}

					listTask.addProperty("QUEBRA", totalQueTec);

					vlrQuebraAcu = vlrQuebraAcu.add(totalQueTec);
					saldo = saldo.subtract(totalQueTec);
					saldoAux = saldoAux.subtract(totalQueTec);
					listTask.addProperty("QUEBRACUM", vlrQuebraAcu);
					listTask.addProperty("SALDO", saldo);
					listTask.addProperty("DTMOV", formatador.format(dataMovimento));
					listTask.addProperty("DTPROJ", "");
					listTask.addProperty("DTINIC", formatador.format(dataMovimento));
					listTask.addProperty("DTFINAL", "");
					listTask.addProperty("PESOTOTALENTRADAS", "");
					listTask.addProperty("VALORDIA", "");
					listTask.addProperty("DIA", "");
					listTask.addProperty("PESOTOTALSAIDAS", "");
					listTask.addProperty("MOVIMENTO", "Quebra");
					// This is cleared after the first closed period even if its quebra row was
					// dropped, so later periods use the non-first branch of sumQuebras.
					isPrimeiraQuebra = false;

					quebraAnt = BigDecimalUtil.ZERO_VALUE;
					// Saldo, the accumulated quebra and any isenção adjustment are applied even
					// when this row is not added because the quebra is zero.
					if (totalQueTec.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
						listTaskArray.add(listTask);
					}
				}
				dtInicio.setTimeInMillis(dtFinal.getTimeInMillis());
				// D and F advance one day, Q advances to the next fortnight start, and any other
				// value advances to the first day of the next month.
				if ("D".equals(perQuebra)||"F".equals(perQuebra)) {
					dtFinal.add(Calendar.DAY_OF_MONTH, 1);
				} else if ("Q".equals(perQuebra)) {
					int quinzena = dtFinal.get(Calendar.DAY_OF_MONTH)/16;
					while (quinzena == dtFinal.get(Calendar.DAY_OF_MONTH)/16) {
						dtFinal.add(Calendar.DAY_OF_MONTH, 1);
					}
				} else {
					dtFinal.setTimeInMillis(TimeUtils.getMonthEnd(dtFinal.getTimeInMillis()));
					dtFinal.add(Calendar.DATE,1);
				}

			}
		}
		return listTaskArray;
	}
	private static Map<String, BigDecimal> getMapIsencaoQuebraPorData(JdbcWrapper jdbc, BigDecimal numContrato, SimpleDateFormat formatador) throws Exception {
		NativeSql sqlIsencao = null;
		ResultSet resultSet = null;
		// Carregar todos os dados de isenção para montar o MAP
		Map<String, BigDecimal> mapIsencaoQuebraPorData = new HashMap<String, BigDecimal>();

		try {
			sqlIsencao = new NativeSql(jdbc);
			sqlIsencao.loadSql(ArmazensGeraisHelper.class, "ArmazensGeraisHelper_queIsencaoQuebraPorData.sql");
			sqlIsencao.setNamedParameter("NUMCONTRATO", numContrato);
			resultSet = sqlIsencao.executeQuery();

			while (resultSet.next()) {
				// Keys are built with the same formatter the callers use for lookups. Rows with
				// the same formatted date are summed.
				String dtApur = formatador.format(resultSet.getDate("DTAPUR"));
				log.debug("Isencao quebra: DTAPUR " + dtApur);
				//Se já existe esta chave no Map, então somar o valor atual a outro
				if (mapIsencaoQuebraPorData.get(dtApur)!= null) {
					mapIsencaoQuebraPorData.put(dtApur, mapIsencaoQuebraPorData.get(dtApur).add(resultSet.getBigDecimal("QTDISENTAR")));
				} else {
					mapIsencaoQuebraPorData.put(dtApur, resultSet.getBigDecimal("QTDISENTAR"));
				}
			}
		} finally {
			NativeSql.releaseResources(sqlIsencao);
			JdbcUtils.closeResultSet(resultSet);
		}
		return mapIsencaoQuebraPorData;
	}

	private static boolean isExisteQuebraPorPeriodo(List<ApuracaoQubrTec> apuracoes, Date dataFim, Date dataInicio) {

		boolean isExist = false;

		for (ApuracaoQubrTec apuracaoQubrTec : apuracoes) {
			// This is true as soon as any ENTRADA has a projected date strictly before dataFim.
			if (dataFim.compareTo(apuracaoQubrTec.getDataProj()) > 0) {
				if ("ENTRADA".equalsIgnoreCase(apuracaoQubrTec.getTipMov())) {
					isExist= true;
				}
			}
		}

		return isExist;
	}

	/**
	 * Calcula o valor da quebra em cima do período
	 */
	private static BigDecimal sumQuebras(List<ApuracaoQubrTec> apuracoes, Date dataAnt, Date dataFim, Date dataInicio,
                                         boolean isPrimeiraQ, boolean isQuebraComun, Map<String, BigDecimal> mapIsencaoQuebraPorData, SimpleDateFormat formatador) {
		BigDecimal total = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totals = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totalds = BigDecimalUtil.ZERO_VALUE;
		Calendar dtIniciosss=new GregorianCalendar();
		dtIniciosss.setTimeInMillis(dataInicio.getTime());
		dtIniciosss.add(Calendar.DATE, -16);

		List<ApuracaoQubrTec> apuracoesQuebradas = new ArrayList<ApuracaoQubrTec>();

		if (isQuebraComun) {//Quebra comum
			for (ApuracaoQubrTec apuracaoQubrTec : apuracoes) {
				BigDecimal qTec = BigDecimalUtil.ZERO_VALUE;
				// In common quebra, every row projected before dataFim is charged each period:
				// quantity times perQuebra / 100, added for entries and subtracted otherwise.
				if (dataFim.compareTo(apuracaoQubrTec.getDataProj()) > 0) {
					apuracoesQuebradas.add(apuracaoQubrTec);
					if ("ENTRADA".equalsIgnoreCase(apuracaoQubrTec.getTipMov())) {
						qTec = apuracaoQubrTec.getQtdEntrada()
								.multiply(apuracaoQubrTec.getPerQuebra() != null ? apuracaoQubrTec.getPerQuebra() : BigDecimalUtil.ZERO_VALUE , MATH_CTX)
								.divide(BigDecimalUtil.CEM_VALUE, MATH_CTX);
						total = total.add(qTec);
						// Atualizar para o cálculo da quebra acumulada. Como já foi calculado, remover quebra da entrada
						apuracaoQubrTec.setQtdEntrada(apuracaoQubrTec.getQtdEntrada().subtract(qTec));
					} else {
						qTec = apuracaoQubrTec.getQtdSaida()
								.multiply(apuracaoQubrTec.getPerQuebra() != null ? apuracaoQubrTec.getPerQuebra() : BigDecimalUtil.ZERO_VALUE, MATH_CTX)
								.divide(BigDecimalUtil.CEM_VALUE, MATH_CTX);
						total = total.subtract(qTec);
						// Atualizar para o cálculo da quebra acumulada. Como já foi calculado, remover quebra da saída
						if (apuracaoQubrTec.isTipIsensao()) {
							if (isExisteQuebraPorPeriodo(apuracoes, dataFim, apuracaoQubrTec.getDataMov())) {
								apuracaoQubrTec.setQtdSaida(apuracaoQubrTec.getQtdSaida().subtract(qTec));
							}
						} else {
							apuracaoQubrTec.setQtdSaida(apuracaoQubrTec.getQtdSaida().subtract(qTec));
						}
					}
				}
			}
		} else {
			for (ApuracaoQubrTec apuracaoQubrTec : apuracoes) {
				// The first quebra reaches back to the earliest movement. Later periods only take
				// rows projected inside [dataInicio, dataFim).
				if (isPrimeiraQ && dataAnt.compareTo(apuracaoQubrTec.getDataProj()) <= 0 && dataFim.compareTo(apuracaoQubrTec.getDataProj()) > 0) { // Como é primeira quebra, considerar desde os dados anteriores
					totals = apuracaoQubrTec.getVlrQuebra() != null ? apuracaoQubrTec.getVlrQuebra() : BigDecimalUtil.ZERO_VALUE;
					if ("ENTRADA".equalsIgnoreCase(apuracaoQubrTec.getTipMov())) {
						total = total.add(totals);
					} else {
						total = total.subtract(totals);
					}
					apuracoesQuebradas.add(apuracaoQubrTec);
				} else if ((dataInicio.compareTo(apuracaoQubrTec.getDataProj()) <= 0) && (dataFim.compareTo(apuracaoQubrTec.getDataProj()) > 0)) {

					totals = apuracaoQubrTec.getVlrQuebra() != null ? apuracaoQubrTec.getVlrQuebra() : BigDecimalUtil.ZERO_VALUE;
					if ("ENTRADA".equalsIgnoreCase(apuracaoQubrTec.getTipMov())) {
						total = total.add(totals);
					} else {
						total = total.subtract(totals);
					}
				}
				totals = BigDecimalUtil.ZERO_VALUE;
			}
			// Later periods also charge rows projected in [dataAnt, dataInicio) on the quantity
			// net of their VlrQuebra. A null VlrQuebra is taken as 1 here.
			if (!isPrimeiraQ) {
				BigDecimal totalQuebTecn = BigDecimalUtil.ZERO_VALUE;
				for (ApuracaoQubrTec apuracaoQubrTec : apuracoes) {
					BigDecimal vlrQueTec = BigDecimalUtil.ZERO_VALUE;
					if ((dataAnt.compareTo(apuracaoQubrTec.getDataProj()) <= 0)	&& (dataInicio.compareTo(apuracaoQubrTec.getDataProj()) > 0)) {
						if ("ENTRADA".equalsIgnoreCase(apuracaoQubrTec.getTipMov())) {

							if ((dataInicio.compareTo(apuracaoQubrTec.getDataProj()) <= 0) && (dataInicio.compareTo(apuracaoQubrTec.getDataProj()) > 0)) {
								vlrQueTec = apuracaoQubrTec.getVlrQuebra();
							} else {
								vlrQueTec = (apuracaoQubrTec.getQtdEntrada() != null ? apuracaoQubrTec.getQtdEntrada() : BigDecimalUtil.ZERO_VALUE)
										.subtract((apuracaoQubrTec.getVlrQuebra() != null ? apuracaoQubrTec.getVlrQuebra() : new BigDecimal(1)))
										.multiply(apuracaoQubrTec.getPerQuebra() != null ? apuracaoQubrTec.getPerQuebra() : BigDecimalUtil.ZERO_VALUE, MATH_CTX)
										.divide(BigDecimalUtil.CEM_VALUE, MATH_CTX);
							}
							totalQuebTecn = totalQuebTecn.add(vlrQueTec);
							apuracaoQubrTec.setQtdEntrada(apuracaoQubrTec.getQtdEntrada().subtract(vlrQueTec));
						} else {
							// SAIDAS rows are charged on their entry quantity, and other non-entry
							// rows on their saída quantity.
							vlrQueTec =	((SAIDAS.equalsIgnoreCase(apuracaoQubrTec.getTipMov())) ?  
									(apuracaoQubrTec.getQtdEntrada() != null ? apuracaoQubrTec.getQtdEntrada() : BigDecimalUtil.ZERO_VALUE)
									:(apuracaoQubrTec.getQtdSaida() != null ? apuracaoQubrTec.getQtdSaida() : BigDecimalUtil.ZERO_VALUE))
									.subtract((apuracaoQubrTec.getVlrQuebra() != null ? apuracaoQubrTec.getVlrQuebra() : new BigDecimal(1)))
									.multiply(apuracaoQubrTec.getPerQuebra() != null ? apuracaoQubrTec.getPerQuebra() : BigDecimalUtil.ZERO_VALUE, MATH_CTX)
									.divide(BigDecimalUtil.CEM_VALUE, MATH_CTX);
							totalQuebTecn = totalQuebTecn.subtract(vlrQueTec);
							apuracaoQubrTec.setQtdSaida(apuracaoQubrTec.getQtdSaida().subtract(vlrQueTec));
						}
						totalds = totalds.add(vlrQueTec);
						apuracoesQuebradas.add(apuracaoQubrTec);
					}
				}
				total = total.add(totalQuebTecn);
			}
		}

		// SE houver isenção, somar o valor nas entradas e subtrair nas saídas, para reduzir o valor cobrado em quebra
		if (!apuracoesQuebradas.isEmpty()) {

			if (mapIsencaoQuebraPorData != null && mapIsencaoQuebraPorData.get(formatador.format(dataFim)) != null) {
				BigDecimal vlrIsencaoAcumulado = mapIsencaoQuebraPorData.get(formatador.format(dataFim));

				// The isenção for the period's end date is split evenly over every row that
				// entered the quebra. For example, 10 over 4 rows gives 2.5 each. Rows that are
				// neither ENTRADA nor SAIDAS still count in the divisor but receive no share.
				BigDecimal vlrIsencaoRateado = vlrIsencaoAcumulado.divide(BigDecimal.valueOf(apuracoesQuebradas.size()), MATH_CTX);
				for (ApuracaoQubrTec apuracao: apuracoesQuebradas) {
					if ("ENTRADA".equalsIgnoreCase(apuracao.getTipMov())) {
						apuracao.setQtdEntrada(apuracao.getQtdEntrada().add(vlrIsencaoRateado));
					} else if (SAIDAS.equalsIgnoreCase(apuracao.getTipMov())) {

						// Na quebra comum, saídas de isenção só recebem o desconto se houver entrada já quebrada no período
						if (!isQuebraComun || (!apuracao.isTipIsensao() || isExisteQuebraPorPeriodo(apuracoes, dataFim, apuracao.getDataMov()))) {
							apuracao.setQtdSaida(apuracao.getQtdSaida().subtract(vlrIsencaoRateado));
						}
					}
				}
			}
		}

		// The total is returned untruncated, but only when its 2-decimal truncation is positive,
		// so 0.004 counts as zero and no Quebra row is emitted for it.
		return BigDecimalUtil.truncate(total, 2).compareTo(BigDecimal.ZERO) > 0 ? total : BigDecimalUtil.ZERO_VALUE;
	}

}
