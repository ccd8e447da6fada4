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
import java.text.SimpleDateFormat;
import org.springframework.jdbc.support.JdbcUtils;

public class ArmazensGeraisHelper {
	
	private static final String NAO = I18nServerSideBundle.getString("msgNao", ArmazensGeraisHelper.class);
	
	/**
	 * Lists the released stock-entry notes of a contract, with per-note weights. The totals object
	 * is appended as the last element.
	 */
	public static JsonArray getMovimentacaoEntrada(BigDecimal numContrato) throws Exception {
		
		JdbcWrapper jdbc = null;
		
		NativeSql sql = null;
		
		ResultSet rset = null;
		
		JsonArray listTaskArray = new JsonArray();
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			BigDecimal tipOperE = new BigDecimal(MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codTipOper"));
			
			boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");
			
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT CAB.NUMNOTA, ");
			sql.appendSql("        CAB.NUNOTA, ");
			sql.appendSql("        CAB.DTNEG, ");
			sql.appendSql("        ITE.QTDNEG, ");
			sql.appendSql("        CAB.TIPMOV, ");
			sql.appendSql("        ITE.CODLOCALORIG, ");
			sql.appendSql(" 	   LOC.DESCRLOCAL, ");
			sql.appendSql("        ITE.CONTROLE, ");
			sql.appendSql(" 	   VEI.PLACA, ");
			sql.appendSql("        CAB.CODMOTORISTA,  ");
			sql.appendSql(" 	   PAR.NOMEPARC AS MOTORISTA,  ");
			sql.appendSql("        TIO.ATUALEST,  ");
			sql.appendSql(" 	   PES.PESOLIQ, ");
			sql.appendSql(" 	   PES.PESODESCONTO, ");
			sql.appendSql(" 	   PES.PESOCORRIGIDO, ");
			sql.appendSql(" 	   LAU.TRANSGENIA,  ");
			sql.appendSql(" 	   PESI.PESOROMANEIO, ");
			sql.appendSql(" 	   (SELECT COUNT(*) FROM TGAPESI WHERE NUMPESAGEM = PES.NUMPESAGEM) AS TOTAL ");
			sql.appendSql(" FROM TGFCAB CAB ");
			sql.appendSql(" 	 LEFT JOIN TGFPAR PAR ON (PAR.CODPARC = CAB.CODMOTORISTA) ");
			sql.appendSql(" 	 LEFT JOIN TGFVEI VEI ON (VEI.CODVEICULO = CAB.CODVEICULO), ");
			sql.appendSql("      TGFTOP TIO, ");
			sql.appendSql(" 	 TGFLOC LOC, ");
			sql.appendSql(" 	 TGFITE ITE  ");
			// The outer joins keep items with no weighing or lab record. An item linked to several
			// weighing items appears once per link, because this query has no grouping.
			sql.appendSql(" 	 LEFT JOIN TGAPESI PESI ON (ITE.NUNOTA = PESI.NUNOTA) ");
			sql.appendSql(" 	 LEFT JOIN TGAPES PES ON ( PES.NUMPESAGEM = PESI.NUMPESAGEM ) ");
			sql.appendSql(" 	 LEFT JOIN TGACLL LAU ON ( LAU.NUNOTA = PESI.NUNOTA ) ");
			sql.appendSql(" WHERE ITE.NUNOTA = CAB.NUNOTA ");
			sql.appendSql("   AND CAB.TIPMOV IN ('N', '1') ");
			sql.appendSql("   AND CAB.STATUSNOTA = 'L' ");
			sql.appendSql("   AND CAB.CODTIPOPER = TIO.CODTIPOPER ");
			sql.appendSql("   AND CAB.DHTIPOPER = TIO.DHALTER "); 
			
			// With third-party stock control on, an operation also qualifies when it only updates
			// the contract balance as an entry.
			if(armControlaEstTerc){
				sql.appendSql("   AND (TIO.ATUALEST = 'E' OR TIO.ATUSALDOCONT = 'E')");
			}else{
				sql.appendSql("   AND TIO.ATUALEST = 'E' ");
			}
			// The excluded operation type is appended as a literal. It is built from an integer
			// parameter, so it holds only a number.
			sql.appendSql("   AND CAB.CODTIPOPER <> " + tipOperE);
			sql.appendSql("   AND CAB.NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql("   AND LOC.CODLOCAL = ITE.CODLOCALORIG ");
			// Column 2 is NUNOTA here, so rows come in internal note order.
			sql.appendSql(" ORDER BY 2 ");
			
			sql.setNamedParameter("NUMCONTRATO", numContrato);
			rset = sql.executeQuery();
			
			BigDecimal sumEntradas = BigDecimalUtil.ZERO_VALUE;
			BigDecimal sumEntradasFiscal = BigDecimalUtil.ZERO_VALUE;

			SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
			while (rset.next()) {
				JsonObject listTask = new JsonObject();
				// Only TIPMOV 'N' is labelled Romaneio. The other selected value, '1', becomes NF
				// Depósito.
				listTask.addProperty("TIPO", "N".equals(rset.getString("TIPMOV")) ? "Romaneio" : "NF Depósito" );
				listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
				listTask.addProperty("NUNOTA", rset.getString("NUNOTA"));
				// DTNEG must be non-null, because format rejects a null date.
				listTask.addProperty("DTNEG", formatador.format(rset.getDate("DTNEG")));
				listTask.addProperty("QTDNEG", rset.getString("QTDNEG"));
				listTask.addProperty("CODLOCALORIG", rset.getString("CODLOCALORIG"));
				listTask.addProperty("DESCRLOCAL", rset.getString("DESCRLOCAL"));
				listTask.addProperty("CONTROLE", rset.getString("CONTROLE"));
				listTask.addProperty("PLACA", rset.getString("PLACA"));
				listTask.addProperty("CODMOTORISTA", rset.getString("CODMOTORISTA"));
				listTask.addProperty("MOTORISTA", rset.getString("MOTORISTA"));

				Pesagem pesagem = new Pesagem();
				
				// Weighing shared by more than one note: weights are apportioned by the note's share
				if(rset.getBigDecimal("TOTAL").compareTo(new BigDecimal(1)) >= 1 ){
					// This is the share of net weight lost to correction, (1000 - 950) / 1000 =
					// 0.05 in the example above. It is later applied on top of the corrected
					// weight.
					BigDecimal mediaPeso = (rset.getBigDecimal("PESOLIQ").subtract(rset.getBigDecimal("PESOCORRIGIDO")).divide(rset.getBigDecimal("PESOLIQ"),BigDecimalUtil.MATH_CTX));
					BigDecimal mediaPesow = (rset.getBigDecimal("PESOLIQ").multiply(rset.getBigDecimal("PESOROMANEIO")).divide( rset.getBigDecimal("PESOCORRIGIDO"), BigDecimalUtil.MATH_CTX));
					BigDecimal mediaPesoww = (rset.getBigDecimal("PESODESCONTO").multiply(rset.getBigDecimal("PESOROMANEIO")).divide( rset.getBigDecimal("PESOCORRIGIDO"), BigDecimalUtil.MATH_CTX));
					
					pesagem.setPesoLiq(mediaPesow);
					// The corrected weight is scaled by the loss ratio, not by this note's
					// PESOROMANEIO, so every note sharing the weighing gets the same value (950 +
					// 950 * 0.05 = 997.5).
					pesagem.setPesoCorr(rset.getBigDecimal("PESOCORRIGIDO").add(rset.getBigDecimal("PESOCORRIGIDO").multiply(mediaPeso)));
					pesagem.setPesoDesc(mediaPesoww);
				}else{
					// A note without a weighing has null weights, so they are reported as zero.
					pesagem.setPesoLiq(rset.getBigDecimal("PESOLIQ")==null?BigDecimalUtil.ZERO_VALUE:rset.getBigDecimal("PESOLIQ"));		
					pesagem.setPesoCorr(rset.getBigDecimal("PESOCORRIGIDO")==null?BigDecimalUtil.ZERO_VALUE:rset.getBigDecimal("PESOCORRIGIDO"));	
					pesagem.setPesoDesc(rset.getBigDecimal("PESODESCONTO")==null?BigDecimalUtil.ZERO_VALUE:rset.getBigDecimal("PESODESCONTO"));	
				}
				
				// A missing lab record gives an empty code, which maps to an empty label.
				pesagem.setTrangenia(rset.getString("TRANSGENIA")==null?"":rset.getString("TRANSGENIA"));

				listTask.addProperty("TRANGENIA", getTransgenia(pesagem.getTrangenia()));
				listTask.addProperty("PESOLIQ", pesagem.getPesoLiq());
				listTask.addProperty("PESODESCONTO", pesagem.getPesoDesc());
				listTask.addProperty("PESOCORRIGIDO", pesagem.getPesoCorr());
				
				listTaskArray.add(listTask);
				// Both entry totals add the same QTDNEG from every row returned.
				sumEntradas = sumEntradas.add(rset.getBigDecimal("QTDNEG"));
				sumEntradasFiscal = sumEntradasFiscal.add(rset.getBigDecimal("QTDNEG"));
			}
			
			
			JsonObject total = new JsonObject();
			total.addProperty("TOTALENTRADAS", BigDecimalUtil.getRounded(sumEntradas, 2));
			total.addProperty("TOTALENTRADASFISCAL", BigDecimalUtil.getRounded(sumEntradasFiscal, 2));
			total.addProperty("TOTALENTRADASNAOFISCAL", BigDecimalUtil.getRounded(getNotadasNaoFisicasEntrda(numContrato), 2));
			// The last array element is this totals object, not a movement row, so readers of the
			// array must treat it apart.
			listTaskArray.add(total);

		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
	        JdbcWrapper.closeSession(jdbc);
		}
		
		return listTaskArray;

	}
	
	/**
	 * Returns the contract's net blocked quantity from TGABD movements grouped by sign.
	 */
	public static BigDecimal getQtdEstoqueBloqCont(BigDecimal numContrato) throws Exception{
		
		JdbcWrapper jdbc = null;
		
		NativeSql sql = null;
		
		ResultSet rset = null;
		
		BigDecimal qtdEstoque = BigDecimalUtil.ZERO_VALUE;
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" 	SUM( QTD ) AS TOTAL, ");
			sql.appendSql(" 	SINAL ");
			sql.appendSql(" FROM ");
			sql.appendSql(" 	TGABD ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" 	NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql(" GROUP BY ");
			sql.appendSql(" 	SINAL ");

			sql.setNamedParameter("NUMCONTRATO", numContrato);
			rset = sql.executeQuery();

			BigDecimal bloqueio = BigDecimalUtil.ZERO_VALUE;
			BigDecimal desbloqueio = BigDecimalUtil.ZERO_VALUE;
			
			while (rset.next()) {
				// A positive SINAL counts as a block. Zero or negative counts as an unblock.
				if(rset.getBigDecimal("SINAL").compareTo(BigDecimalUtil.ZERO_VALUE) > 0){
					bloqueio = rset.getBigDecimal("TOTAL");
				}else{
					desbloqueio = rset.getBigDecimal("TOTAL");
				}
			}
			
			// The result is blocked minus unblocked quantity, for example 500 - 200 = 300. With no
			// rows it is zero. Each side keeps only the last group it read, so two distinct
			// positive SINAL values would not be added together.
			qtdEstoque = bloqueio.subtract(desbloqueio);
			
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
	        JdbcWrapper.closeSession(jdbc);
		}
		
		return qtdEstoque;
	}
	
	/**
	 * Lists released or pending storage-return notes of a contract, with per-note weights. The
	 * total quantity is appended as the last element.
	 */
	public static JsonArray getMovimentacaoSaida(BigDecimal numContrato) throws Exception {

		JdbcWrapper jdbc = null;

		NativeSql sql = null;

		ResultSet rset = null;

		JsonArray listTaskArray = new JsonArray();

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			BigDecimal tipOperS = new BigDecimal(MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.top.impurezas.sai"));
			
			boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");
			
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" 	CAB.TIPMOV, ");
			sql.appendSql(" 	CAB.NUMNOTA, ");
			sql.appendSql(" 	CAB.STATUSNOTA, ");
			sql.appendSql(" 	CAB.NUNOTA, ");
			sql.appendSql(" 	CAB.DTNEG, ");
			// Quantities are summed per note, location, lot, vehicle and weighing, so a note
			// yields one row per distinct combination.
			sql.appendSql(" 	SUM( ITE.QTDNEG ) AS QTDNEG, ");
			sql.appendSql(" 	ITE.CODLOCALORIG, ");
			sql.appendSql(" 	LOC.DESCRLOCAL, ");
			sql.appendSql(" 	ITE.CONTROLE, ");
			sql.appendSql(" 	CAB.CODMOTORISTA, ");
			sql.appendSql(" 	CAB.CODVEICULO, ");
			sql.appendSql(" 	VEI.PLACA, ");
			sql.appendSql(" 	PAR.NOMEPARC AS MOTORISTA, ");
			sql.appendSql(" 	PES.PESOLIQ, ");
			sql.appendSql(" 	PES.PESODESCONTO, ");
			sql.appendSql(" 	PES.PESOCORRIGIDO, ");
			sql.appendSql(" 	LAU.TRANSGENIA,  ");
			sql.appendSql(" 	PESI.PESOROMANEIO, ");
			sql.appendSql(" 	(SELECT COUNT(*) FROM TGAPESI WHERE NUMPESAGEM = PES.NUMPESAGEM) AS TOTAL ");
			sql.appendSql(" FROM TGFCAB CAB ");
			sql.appendSql(" 	 LEFT JOIN TGFPAR PAR ON (PAR.CODPARC = CAB.CODMOTORISTA) ");
			sql.appendSql(" 	 LEFT JOIN TGFVEI VEI ON (VEI.CODVEICULO = CAB.CODVEICULO), ");
			sql.appendSql(" 	TGFLOC LOC, ");
			sql.appendSql(" 	TGFTOP TIP, ");
			sql.appendSql(" 	TGFITE ITE ");
			sql.appendSql(" 	LEFT JOIN TGAPESI PESI ON (ITE.NUNOTA = PESI.NUNOTA) ");
			sql.appendSql(" 	LEFT JOIN TGAPES PES ON ( PES.NUMPESAGEM = PESI.NUMPESAGEM ) ");
			sql.appendSql(" 	LEFT JOIN TGACLL LAU ON ( LAU.NUNOTA = PESI.NUNOTA ) ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" 	CAB.NUNOTA = ITE.NUNOTA ");
			sql.appendSql(" 	AND CAB.STATUSNOTA IN( ");
			sql.appendSql(" 		'L', ");
			sql.appendSql(" 		'A' ");
			sql.appendSql(" 	) ");
			sql.appendSql(" 	AND CAB.CODTIPOPER = TIP.CODTIPOPER ");
			sql.appendSql("     AND CAB.CODTIPOPER <> " + tipOperS);
			sql.appendSql(" 	AND CAB.DHTIPOPER = TIP.DHALTER ");
			// With third-party stock control on, an operation also qualifies when it only updates
			// the contract balance as a write-off.
			if(armControlaEstTerc){
				sql.appendSql("   AND (TIP.ATUALEST = 'B' OR TIP.ATUSALDOCONT = 'B')");
			}else{
				sql.appendSql(" 	AND TIP.ATUALEST = 'B' ");
			}
			sql.appendSql(" 	AND CAB.TIPMOV IN('3') ");
			sql.appendSql(" 	AND CAB.NUMCONTRATO =:NUMCONTRATO ");
			sql.appendSql(" 	AND ITE.CODLOCALORIG = LOC.CODLOCAL ");
			sql.appendSql(" GROUP BY ");
			sql.appendSql(" 	CAB.TIPMOV, ");
			sql.appendSql(" 	CAB.NUMNOTA, ");
			sql.appendSql(" 	CAB.STATUSNOTA, ");
			sql.appendSql(" 	CAB.NUNOTA, ");
			sql.appendSql(" 	CAB.DTNEG, ");
			sql.appendSql(" 	ITE.CODLOCALORIG, ");
			sql.appendSql(" 	LOC.DESCRLOCAL, ");
			sql.appendSql(" 	ITE.CONTROLE, ");
			sql.appendSql(" 	CAB.CODMOTORISTA, ");
			sql.appendSql(" 	CAB.CODVEICULO, ");
			sql.appendSql(" 	VEI.PLACA, ");
			sql.appendSql(" 	PAR.NOMEPARC, ");
			sql.appendSql(" 	PES.PESOLIQ, ");
			sql.appendSql(" 	PES.PESODESCONTO, ");
			sql.appendSql(" 	PES.PESOCORRIGIDO, ");
			sql.appendSql(" 	LAU.TRANSGENIA,  ");
			sql.appendSql(" 	PESI.PESOROMANEIO, ");
			sql.appendSql(" 	PES.NUMPESAGEM ");
			// Column 2 here is NUMNOTA, unlike the entry query.
			sql.appendSql(" ORDER BY 2 ");

			sql.setNamedParameter("NUMCONTRATO", numContrato);
			rset = sql.executeQuery();
			BigDecimal sumSaidas = BigDecimalUtil.ZERO_VALUE;

			SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
			while (rset.next()) {
				JsonObject listTask = new JsonObject();
				listTask.addProperty("TIPO", "3".equals(rset.getString("TIPMOV")) ? "Devol. Armazenagem" : "");
				listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
				// Only status 'L' reads as yes. The other selected status, 'A', shows the
				// localized "no" text.
				listTask.addProperty("STATUS", "L".equals(rset.getString("STATUSNOTA")) ? "Sim" : NAO);
				listTask.addProperty("NUNOTA", rset.getString("NUNOTA"));
				listTask.addProperty("DTNEG", formatador.format(rset.getDate("DTNEG")));
				listTask.addProperty("QTDNEG", rset.getString("QTDNEG"));
				listTask.addProperty("CODLOCALORIG", rset.getString("CODLOCALORIG"));
				listTask.addProperty("DESCRLOCAL", rset.getString("DESCRLOCAL"));
				listTask.addProperty("CONTROLE", rset.getString("CONTROLE"));
				listTask.addProperty("PLACA", rset.getString("PLACA") == null ? "" : rset.getString("PLACA"));
				listTask.addProperty("CODMOTORISTA", rset.getString("CODMOTORISTA"));
				listTask.addProperty("MOTORISTA", rset.getString("MOTORISTA"));
				
				Pesagem pesagem = new Pesagem();

				// Weighing shared by more than one note: weights are apportioned by the note's share
				if(rset.getBigDecimal("TOTAL").compareTo(new BigDecimal(1)) >= 1 ){
					BigDecimal mediaPeso =  (rset.getBigDecimal("PESOLIQ").subtract(rset.getBigDecimal("PESOCORRIGIDO")).divide(rset.getBigDecimal("PESOLIQ"), BigDecimalUtil.MATH_CTX));
					BigDecimal mediaPesow = rset.getBigDecimal("PESOLIQ").multiply(rset.getBigDecimal("PESOROMANEIO")).divide( rset.getBigDecimal("PESOCORRIGIDO"), BigDecimalUtil.MATH_CTX);
					BigDecimal mediaPesoww = rset.getBigDecimal("PESODESCONTO").multiply(rset.getBigDecimal("PESOROMANEIO")).divide( rset.getBigDecimal("PESOCORRIGIDO"), BigDecimalUtil.MATH_CTX);
					
					pesagem.setPesoLiq(mediaPesow);
					pesagem.setPesoCorr(rset.getBigDecimal("PESOCORRIGIDO").add(rset.getBigDecimal("PESOCORRIGIDO").multiply(mediaPeso)));
					pesagem.setPesoDesc(mediaPesoww);
				}else{
					pesagem.setPesoLiq(rset.getBigDecimal("PESOLIQ")==null?BigDecimalUtil.ZERO_VALUE:rset.getBigDecimal("PESOLIQ"));			
					pesagem.setPesoCorr(rset.getBigDecimal("PESOCORRIGIDO")==null?BigDecimalUtil.ZERO_VALUE:rset.getBigDecimal("PESOCORRIGIDO"));
					pesagem.setPesoDesc(rset.getBigDecimal("PESODESCONTO")==null?BigDecimalUtil.ZERO_VALUE:rset.getBigDecimal("PESODESCONTO"));
				}

				pesagem.setTrangenia(rset.getString("TRANSGENIA")==null?"":rset.getString("TRANSGENIA"));

				listTask.addProperty("TRANGENIA", getTransgenia(pesagem.getTrangenia()));
				listTask.addProperty("PESOLIQ", pesagem.getPesoLiq());
				listTask.addProperty("PESODESCONTO", pesagem.getPesoDesc());
				listTask.addProperty("PESOCORRIGIDO", pesagem.getPesoCorr());

				
				listTaskArray.add(listTask);

				sumSaidas = sumSaidas.add(rset.getBigDecimal("QTDNEG"));
			}

			JsonObject total = new JsonObject();
			total.addProperty("TOTALSAIDAS", BigDecimalUtil.getRounded(sumSaidas, 2));
			listTaskArray.add(total);

		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
	        JdbcWrapper.closeSession(jdbc);
		}
		
		return listTaskArray;
	}
	
	/**
	 * Maps the transgenic code to its label. Null, empty or unlisted codes give an empty string.
	 */
	private static String getTransgenia(String sigla) {
		
		if("D".equals( sigla)){
			return "Declarado";
		}else if ( "N".equals( sigla)){
			return "Negativo";
		}else if ( "O".equals( sigla)){
			return "Positivo";
		}else if ( "P".equals( sigla)){
			return "Participante";
		}else{
			return "";
		}
		
	}
	
	/**
	 * Delegates to the full overload with null, false and null for the remaining arguments.
	 */
	public static JsonArray getMovimentacaoQuebraTecnica(BigDecimal numContrato) throws Exception {
		
		return getMovimentacaoQuebraTecnica(numContrato, null, false, null);
	}
}
