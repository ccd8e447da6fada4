package br.com.meldaria.modelcore.helper;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ArmazensGeraisHelper {
	
	private static final String FINAL_DO_CONTRATO = I18nServerSideBundle.getString("msgFinalContrato",
			ArmazensGeraisHelper.class);
	private static final String QUINZENAL = I18nServerSideBundle.getString("msgQuinzenal", ArmazensGeraisHelper.class);
	private static final String MENSAL = I18nServerSideBundle.getString("msgMensal", ArmazensGeraisHelper.class);

	public static void apurarArmazenagemPorEntrada(JdbcWrapper jdbc,JsonArray listTaskArray, ResultSet rset, boolean isSaldo, Timestamp dataInic, Timestamp dataFin,String status) throws SQLException, Exception {
		Calendar dtInicio = new GregorianCalendar();
		dtInicio.setTimeInMillis(rset.getDate("DATEREF").getTime());	
		Calendar dtFinal = new GregorianCalendar();
		dtFinal.setTime(dtInicio.getTime());		
		Calendar dtHoje = new GregorianCalendar();
		dtHoje.setTimeInMillis(TimeUtils.getToday());
	
		Calendar dtFinals = new GregorianCalendar();
	
		List<Armazenagem> list = new ArrayList<Armazenagem>();
		Date dtContrato = NativeSql.getTimestamp("DTCONTRATO", "TCSCON", "NUMCONTRATO = ?", rset.getBigDecimal("NUMCONTRATO"));
		
		// Each pass builds one billing period and moves dtInicio to the exclusive end (line 102),
		// until the periods reach today.
		while (dtHoje.compareTo(dtFinal) > 0) {
	
		
		// define o periodo
		if ("Q".equals(rset.getString("PERCOBRAAR"))) {
			// Days 1–15 give 0 and days 16–31 give 1, so stepping until the value changes lands on
			// the 16th or on the 1st of the next month. For example, a start on the 3rd ends on
			// the 16th, and a start on the 20th ends on the 1st of the next month.
			int quinzena = dtFinal.get(Calendar.DAY_OF_MONTH) / 16;
			while (quinzena == (dtFinal.get(Calendar.DAY_OF_MONTH) / 16)) {
				dtFinal.add(Calendar.DAY_OF_MONTH, 1);
			}
			// dtFinal is the exclusive end and the start of the next pass. dtFinals is the
			// inclusive last day used in the queries, so a period from the 3rd ends on the 15th.
			dtFinals.setTime(dtFinal.getTime());
			dtFinals.add(Calendar.DAY_OF_MONTH, -1);
			
			// After the first pass dtInicio is always the 16th or the 1st, so this only affects a
			// DATEREF that falls on the 15th.
			if (dtInicio.get(Calendar.DAY_OF_MONTH) == 15) {
				dtInicio.add(Calendar.DAY_OF_MONTH, 1);
			}
		} else if ("M".equals(rset.getString("PERCOBRAAR"))) {
			dtFinal.setTimeInMillis(TimeUtils.getMonthEnd(dtFinal.getTimeInMillis()));
			dtFinal.add(Calendar.DAY_OF_MONTH, 1);
			dtFinals.setTime(dtFinal.getTime());
			dtFinals.add(Calendar.DAY_OF_MONTH, -1);
			
		} else {
			// For any other period there is a single period ending today. dtFinal then equals
			// dtHoje, so the outer loop stops after this pass.
			dtFinal.setTime(dtHoje.getTime());
			dtFinals.setTime(dtFinal.getTime());
	
		}
		Armazenagem armazenagem = getTotalArmazenagem(rset.getBigDecimal("NUMCONTRATO"), jdbc, dtFinals.getTime(),
				dtInicio.getTime(), isSaldo, dataInic, dataFin);
	
		if(isSaldo){
			if(armazenagem != null){
			JsonObject quebras = getDetailFatContArmazenagem(rset.getBigDecimal("NUMCONTRATO"), dtInicio.getTime(), dtFinals.getTime(), null,dtContrato);
			JsonArray listQuebras = quebras.getAsJsonArray("servicosItens");
			BigDecimal saldoQuebra = BigDecimalUtil.ZERO_VALUE;
			BigDecimal unitConv = BigDecimalUtil.ZERO_VALUE;
			BigDecimal vlrServ = BigDecimalUtil.ZERO_VALUE;
			if(listQuebras.size()>0){
				// Only the last service item of the period supplies the weight, the unit
				// conversion and the price per sack.
				vlrServ = validJson(listQuebras.getAsJsonArray().get(listQuebras.size() - 1).getAsJsonObject().get("VALORSACAS"));
				saldoQuebra  = listQuebras.getAsJsonArray().size()>0 ?  validJson(listQuebras.getAsJsonArray().get(listQuebras.size() - 1).getAsJsonObject().get("SALDO")) : BigDecimalUtil.ZERO_VALUE;
				unitConv  = listQuebras.getAsJsonArray().size()>0 ?  validJson(listQuebras.getAsJsonArray().get(listQuebras.size() - 1).getAsJsonObject().get("UNICONVSC")) : BigDecimalUtil.ZERO_VALUE;
			}
			BigDecimal sacosTotal = BigDecimalUtil.ZERO_VALUE;
			BigDecimal total = BigDecimalUtil.ZERO_VALUE;
	
			// A non-zero SALDO with a zero UNICONVSC makes divide throw ArithmeticException. For
			// example, SALDO 6000 with UNICONVSC 60 gives 100 sacks, and at VALORSACAS 2.50 that
			// gives a total of 250.00.
			if(saldoQuebra.compareTo(BigDecimalUtil.ZERO_VALUE) != 0){
				sacosTotal =  saldoQuebra.divide(unitConv, BigDecimalUtil.MATH_CTX);
				total = saldoQuebra.divide(unitConv, BigDecimalUtil.MATH_CTX).multiply(vlrServ,BigDecimalUtil.MATH_CTX);
			}
	
			armazenagem.setPesoTotal(BigDecimalUtil.getRounded(saldoQuebra,2));
	        armazenagem.setSacosTotal(BigDecimalUtil.getRounded(sacosTotal,2));
			armazenagem.setTotal(BigDecimalUtil.getRounded(total,2));
		}
		}
		if(armazenagem != null){
		// The projection counts forward from the exclusive end dtFinal, not from the inclusive
		// dtFinals.
		armazenagem.setDataProje( getDataProjArmazenagem(rset.getString("PERCOBRAAR"),rset.getBigDecimal("DIACARECAR"),dtFinal).getTime());
			list.add(armazenagem);
		}
		dtInicio.setTime(dtFinal.getTime());
	}
	SimpleDateFormat formatadors = new SimpleDateFormat("dd/MM/yyyy");
	for(Armazenagem armazem : list){
		JsonObject listTask = new JsonObject();
		listTask.addProperty("NUMCONTRATO", armazem.getNumContrato());
		listTask.addProperty("CODPARC", armazem.getCodParc());
		listTask.addProperty("NOME", armazem.getNome());
		listTask.addProperty("CODPROD", armazem.getCodProd());
		listTask.addProperty("DESCRPROD", armazem.getDescrProd());
		listTask.addProperty("CODSERV", armazem.getCodServ());
		listTask.addProperty("PERCOBRA", armazem.getPerCobra());
		listTask.addProperty("TIPCOBR", armazem.getTipCob());
		listTask.addProperty("DATAINICIO", (armazem.getDataInicio() != null ? formatadors.format(armazem.getDataInicio()) : null));
		listTask.addProperty("DATAFINAL", (armazem.getDataFinal() != null ? formatadors.format(armazem.getDataFinal()) : null));
		listTask.addProperty("DATAPROJ", armazem.getDataProje() !=  null ? formatadors.format(armazem.getDataProje())  : null);
		listTask.addProperty("PESOTOTAL", BigDecimalUtil.getRounded(armazem.getPesoTotal()==null ? BigDecimalUtil.ZERO_VALUE : armazem.getPesoTotal(),2));
		listTask.addProperty("SACOSTOTAL", BigDecimalUtil.getRounded(armazem.getSacosTotal()==null ? BigDecimalUtil.ZERO_VALUE : armazem.getSacosTotal(),2));
		listTask.addProperty("TOTAL", BigDecimalUtil.getRounded(armazem.getTotal()==null ? BigDecimalUtil.ZERO_VALUE : armazem.getTotal(),2));
		listTask.addProperty("GRUPO", armazem.getGrupo());
	
		BigDecimal valorDesconto = BigDecimalUtil.ZERO_VALUE;
		if(armazem.getDataInicio() != null && armazem.getDataFinal() != null){
			valorDesconto = ArmazensGeraisHelper.totalDescArmazenagensFaturados(rset.getBigDecimal("NUMCONTRATO"), armazem.getDataInicio(), armazem.getDataFinal(), jdbc, "A", rset.getString("PERCOBRAAR"));
		}
		BigDecimal valorLiq =  armazem.getTotal() != null ? armazem.getTotal().subtract(valorDesconto)  : BigDecimalUtil.ZERO_VALUE;
		BigDecimal valorLiqAFat =  armazem.getTotal() != null ? armazem.getTotal().subtract(valorDesconto)  : BigDecimalUtil.ZERO_VALUE;
		BigDecimal valorTrans = BigDecimalUtil.ZERO_VALUE;
		BigDecimal valorFatura = BigDecimalUtil.ZERO_VALUE;
	
		if(BigDecimalUtil.isNullOrZero(valorLiqAFat)) {
			listTask.addProperty("STATUS", "Fechado");
		} else {
			if("P".equalsIgnoreCase(armazem.getTipCob())){
				if( rset.getBigDecimal("TOTALRETENCAO") != null && BigDecimalUtil.ZERO_VALUE.compareTo(rset.getBigDecimal("TOTALRETENCAO")) > 0){
					listTask.addProperty("STATUS", "Aberto");
				}else{
		     		listTask.addProperty("STATUS", "Fechado");
				}
			}
		
			if("T".equalsIgnoreCase(armazem.getTipCob())) {
				listTask.addProperty("STATUS", "Aberto");
			}else {
			// Here getTotal() is non-null, because a null total leaves valorLiqAFat at zero and
			// takes the Fechado branch. Since valorLiq is total minus discount, this tests whether
			// any discount was found.
			if (BigDecimalUtil.ZERO_VALUE.compareTo(armazem.getTotal().subtract(valorLiq)) == 0)
				listTask.addProperty("STATUS", "Aberto");
			else
				listTask.addProperty("STATUS", "Parcial");
			}
		}
	
		listTask.addProperty("VLRFATURADO", BigDecimalUtil.getRounded(valorFatura,2));
		listTask.addProperty("VLRDESC", BigDecimalUtil.getRounded(valorDesconto,2));
		listTask.addProperty("VLRTRANS", BigDecimalUtil.getRounded(valorTrans,2));
		listTask.addProperty("VLRLIQ", BigDecimalUtil.getRounded(valorLiq,2));
		listTask.addProperty("VLRLIQFAT", BigDecimalUtil.getRounded(valorLiqAFat,2));
		listTask.addProperty("CODFATCONT", BigDecimalUtil.ZERO_VALUE);
		
	// Only periods with dates and a positive total are merged into or added to listTaskArray.
	if(armazem.getDataInicio() != null && armazem.getPesoTotal() != null && armazem.getTotal() != null && armazem.getTotal().compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
		// Entries already present for the same contract and dates get the new totals. Their liquid
		// value is recomputed as TOTAL − VLRDESC − VLRTRANS − VLRFATURADO, so such entries must
		// carry those three fields.
		for (JsonElement lancamento : listTaskArray) {
			JsonObject lancamentoJson = lancamento.getAsJsonObject();
			if(listTask.getAsJsonObject().get("NUMCONTRATO").getAsString().equals(lancamentoJson.get("NUMCONTRATO").getAsString()) && listTask.getAsJsonObject().get("DATAINICIO").getAsString().equals(lancamentoJson.get("DATAINICIO").getAsString()) && listTask.getAsJsonObject().get("DATAFINAL").getAsString().equals(lancamentoJson.get("DATAFINAL").getAsString())) {
				lancamentoJson.addProperty("SACOSTOTAL", listTask.getAsJsonObject().get("SACOSTOTAL").getAsString());
				lancamentoJson.addProperty("PESOTOTAL", listTask.getAsJsonObject().get("PESOTOTAL").getAsString());
				lancamentoJson.addProperty("TOTAL", listTask.getAsJsonObject().get("TOTAL").getAsString());
				BigDecimal vlrLiq = listTask.getAsJsonObject().get("TOTAL").getAsBigDecimal().subtract(lancamentoJson.get("VLRDESC").getAsBigDecimal()).subtract(lancamentoJson.get("VLRTRANS").getAsBigDecimal()).subtract(lancamentoJson.get("VLRFATURADO").getAsBigDecimal());
				lancamentoJson.addProperty("STATUS", getStatusTransferencia(BigDecimalUtil.getRounded(vlrLiq,2), BigDecimalUtil.getRounded(listTask.getAsJsonObject().get("TOTAL").getAsBigDecimal(),2)));
				lancamentoJson.addProperty("VLRLIQ", vlrLiq);
				lancamentoJson.addProperty("VLRLIQFAT", vlrLiq);
			}
		}
		// The new row is added only if no non-transfer entry exists for the same contract and
		// start date.
		if(verificaArray(listTaskArray, listTask)) {
						listTaskArray.add(listTask);	
			}
	}
	}
	}
	
	/**
	 * Moves the date forward by carencia billing periods; intValue() drops any fraction, so 1.9
	 * counts as 1. When carencia is null or not positive, the same Calendar instance that was
	 * passed in is returned.
	 */
	public static Calendar getDataProjArmazenagem(String perConb, BigDecimal carencia,Calendar dtFinalsd) throws SQLException{
	
		if(carencia != null && carencia.intValue() > 0){
			Calendar dtFinal = new GregorianCalendar();
			dtFinal.setTime(dtFinalsd.getTime());
			Calendar dtProj = new GregorianCalendar();
	
			for(int x = 0; x < carencia.intValue(); x++){
				dtProj.setTime(dtFinal.getTime());
	
				if ("Q".equals(perConb)) {
					// The 16 added here and the 1 taken back on line 193 give a net 15 days per
					// step. For example, from 1 Mar with carencia 2 the steps give 16 Mar and then
					// 31 Mar.
					dtFinal.add(Calendar.DAY_OF_MONTH, 16);
					dtProj.setTime(dtFinal.getTime());
					dtProj.add(Calendar.DAY_OF_MONTH, -1);
				} else if ("M".equals(perConb)) {
					// Each monthly step lands on the day after getMonthEnd. For example, from 1
					// Mar with carencia 2 the steps give 1 Apr and then 1 May.
					dtProj.setTimeInMillis(TimeUtils.getMonthEnd(dtProj.getTimeInMillis()));
					dtProj.add(Calendar.DAY_OF_MONTH, 1);
				}else {
					dtProj.setTime(dtProj.getTime());
		
				}
				dtFinal.setTime(dtProj.getTime());
			}
	
			return dtProj;
	
		}else {
			return dtFinalsd;
		}
	
	}
	
	/**
	 * Returns false when listTaskArray already holds an entry with the same contract and start
	 * date whose TIPCOBR differs from the transfer label. An empty array always returns true.
	 */
	public static boolean verificaArray(JsonArray armazenagem, JsonObject listTask) throws ParseException {
		
		boolean isExists= true;
	
		for (JsonElement quebra : armazenagem) {
			JsonObject ultQuebra = quebra.getAsJsonObject();
			// Every entry and listTask must have DATAINICIO in dd/MM/yyyy format, otherwise
			// parsing throws before the null checks below are reached.
			Date dataList = new SimpleDateFormat("dd/MM/yyyy").parse(ultQuebra.get("DATAINICIO").getAsString());
			Date dataAtual = new SimpleDateFormat("dd/MM/yyyy").parse(listTask.get("DATAINICIO").getAsString());
			BigDecimal numContrato = ultQuebra.get("NUMCONTRATO").getAsBigDecimal();
			BigDecimal numContratoAtual = listTask.get("NUMCONTRATO").getAsBigDecimal();
			String tipoCobranca = I18nServerSideBundle.getString("msgTransfPropriedade", ArmazensGeraisHelper.class);
			// se existir um quebra do mesmo contrato for de tipo trasnferencia devera ser criado um novo task para aquele lancamento
			// localizando lancamentos para o mesmo contrato e com a data inicial igual nao podera ser criado o task para o novo lancamento
			if(numContrato.compareTo(numContratoAtual) == 0 && ultQuebra.get("DATAINICIO") != null && !ultQuebra.get("TIPCOBR").getAsString().equals(tipoCobranca) && listTask.get("DATAINICIO") != null && dataList.compareTo(dataAtual) == 0) {
				isExists=false;
			}
		}
		
		
		return isExists;
	}
	
	/**
	 * Builds one row per period and per reference. Unlike apurarArmazenagemPorEntrada, it adds
	 * rows without any merging or duplicate check.
	 */
	public static void apurarArmazenagemPorSaldo(JdbcWrapper jdbc, JsonArray listTaskArray, ResultSet rset) throws SQLException, Exception {
		Calendar dtInicio = new GregorianCalendar();
		dtInicio.setTimeInMillis(rset.getDate("DATEREF").getTime());
		Calendar dtFinal = new GregorianCalendar();
		dtFinal.setTime(dtInicio.getTime());
		Calendar dtHoje = new GregorianCalendar();
		dtHoje.setTimeInMillis(TimeUtils.getToday());
		Calendar dtFinals = new GregorianCalendar();
	
		SimpleDateFormat formatadors = new SimpleDateFormat("dd/MM/yyyy");
		Date dtContrato = NativeSql.getTimestamp("DTCONTRATO", "TCSCON", "NUMCONTRATO = ?", rset.getBigDecimal("NUMCONTRATO"));
		while (dtHoje.compareTo(dtFinal) > 0) {
	
			if ("Q".equals(rset.getString("PERCOBRAAR"))) {
				int quinzena = dtFinal.get(Calendar.DAY_OF_MONTH) / 16;
				while (quinzena == (dtFinal.get(Calendar.DAY_OF_MONTH) / 16)) {
					dtFinal.add(Calendar.DAY_OF_MONTH, 1);
				}
				dtFinals.setTime(dtFinal.getTime());
				dtFinals.add(Calendar.DAY_OF_MONTH, -1);
				if (dtInicio.get(Calendar.DAY_OF_MONTH) == 15) {
					dtInicio.add(Calendar.DAY_OF_MONTH, 1);
				}
			} else if ("M".equals(rset.getString("PERCOBRAAR"))) {
				
				
				dtFinal.setTimeInMillis(TimeUtils.getMonthEnd(dtFinal.getTimeInMillis()));
				dtFinal.add(Calendar.DAY_OF_MONTH, 1);
				
				dtFinals.setTime(dtFinal.getTime());
				dtFinals.add(Calendar.DAY_OF_MONTH, -1);
			} else {
				dtFinal.setTime(dtHoje.getTime());
				dtFinals.setTime(dtFinal.getTime());
			}
			JsonObject armazenagem = getDetailFatContArmazenagem(rset.getBigDecimal("NUMCONTRATO"), dtInicio.getTime(),
					dtFinals.getTime(), null, dtContrato);
			SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
			List<Referencia> referenciasAux = apurarReferenciasArmazenagens(jdbc, rset.getBigDecimal("NUMCONTRATO"), dtInicio.getTime(), formatador, dtFinals.getTime());
		
			JsonObject listTask = new JsonObject();
	
			// The service items are fetched once per period, so every reference row within the
			// same period gets identical totals.
			JsonArray listQuebras = armazenagem.getAsJsonArray("servicosItens");
			
			for(Referencia referencia : referenciasAux){
				listTask = new JsonObject();
				listTask.addProperty("NUMCONTRATO", rset.getBigDecimal("NUMCONTRATO"));
				listTask.addProperty("CODPARC", rset.getString("CODPARC"));
				listTask.addProperty("NOME", rset.getString("NOME"));
				
				BigDecimal saldoQuebra = BigDecimalUtil.ZERO_VALUE;
				BigDecimal unitConv = BigDecimalUtil.ZERO_VALUE;
				BigDecimal vlrServ = BigDecimalUtil.ZERO_VALUE;
				// usa os valores do ultimo servico retornado para o periodo
				if(listQuebras.size()>0){
					
					vlrServ = validJson(listQuebras.getAsJsonArray().get(listQuebras.size() - 1).getAsJsonObject().get("VALORSACAS"));
					saldoQuebra = listQuebras.getAsJsonArray().size()>0 ?  validJson(listQuebras.getAsJsonArray().get(listQuebras.size() - 1).getAsJsonObject().get("SALDO")) : BigDecimalUtil.ZERO_VALUE;
					unitConv  = listQuebras.getAsJsonArray().size()>0 ?  validJson(listQuebras.getAsJsonArray().get(listQuebras.size() - 1).getAsJsonObject().get("UNICONVSC")) : BigDecimalUtil.ZERO_VALUE;
				
				}
				
				if ("F".equals(rset.getString("PERCOBRAAR"))) {
					listTask.addProperty("PERCOBRA", FINAL_DO_CONTRATO);
				} else if ("M".equals(rset.getString("PERCOBRAAR"))) {
					listTask.addProperty("PERCOBRA", MENSAL);
				} else {
					// Any PERCOBRAAR other than F or M is labelled quinzenal.
					listTask.addProperty("PERCOBRA", QUINZENAL);
				}
				listTask.addProperty("DATAINICIO", formatadors.format(dtInicio.getTime()));
				listTask.addProperty("DATAFINAL", formatadors.format(dtFinals.getTime()));
	
				BigDecimal sacosTotal = BigDecimalUtil.ZERO_VALUE;
				BigDecimal total = BigDecimalUtil.ZERO_VALUE;
	
				if(saldoQuebra.compareTo(BigDecimalUtil.ZERO_VALUE) != 0){
					sacosTotal =  saldoQuebra.divide(unitConv, BigDecimalUtil.MATH_CTX);
					total = saldoQuebra.divide(unitConv, BigDecimalUtil.MATH_CTX).multiply(vlrServ,BigDecimalUtil.MATH_CTX);
				}
	
				listTask.addProperty("PESOTOTAL", BigDecimalUtil.getRounded(saldoQuebra,2));
				
				listTask.addProperty("SACOSTOTAL", BigDecimalUtil.getRounded(sacosTotal,2));
				listTask.addProperty("TOTAL", BigDecimalUtil.getRounded(total,2));	
				// listTask is always a new object at this point, so the row is always added.
				if (listTask != null) {
					listTaskArray.add(listTask);
				}
			}
			dtInicio.setTime(dtFinal.getTime());
		}
	
	}
}
