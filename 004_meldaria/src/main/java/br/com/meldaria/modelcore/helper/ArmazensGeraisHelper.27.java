package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.UsuarioUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * Static helpers that build JSON summaries of one contract's movements. Each method returns its
 * data rows and, except getMovimentacaoCalculos, ends with one totals object.
 */
public class ArmazensGeraisHelper {
	/**
	 * Labels are resolved once, when the class is loaded, and then shared by every call.
	 */
	private static final String SAIDAS = I18nServerSideBundle.getString("msgSaida", ArmazensGeraisHelper.class);
	private static final String ESTOQUE = I18nServerSideBundle.getString("msgEstoque", ArmazensGeraisHelper.class);
	private static final String ENTRADA = I18nServerSideBundle.getString("msgEntrada", ArmazensGeraisHelper.class);

	/**
	 * Returns the "Bloqueio" row, then the ESTOQUE row, then the "Serviços" row, then a
	 * TOTALVINCULO object. The caller owns the jdbc session, which is never opened or closed here.
	 */
	public static JsonArray getMovimentacaoVinculo(JdbcWrapper jdbc, EntityFacade dwfFacade, BigDecimal numContrato,
			String tipCobKit) throws Exception {
		NativeSql sql = null;
		ResultSet rset = null;
		JsonArray listTaskArray = new JsonArray();

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql("   'Bloqueio' AS TIPO, ");
			// SUM with no GROUP BY always yields exactly one row, and NULLVALUE turns "no TGABD
			// rows" into 0. That keeps the getBigDecimal below non-null, so the add cannot fail.
			sql.appendSql("   TRUNCVALUE(NULLVALUE(SUM( SINAL * QTD ),0),2) AS QTDVINCULO ");
			sql.appendSql(" FROM TGABD ");
			sql.appendSql(" WHERE NUMCONTRATO = :NUMCONTRATO ");
			sql.setNamedParameter("NUMCONTRATO", numContrato);

			rset = sql.executeQuery();
			BigDecimal sumVinculo = BigDecimalUtil.ZERO_VALUE;
			JsonObject listTask = new JsonObject();

			while (rset.next()) {
				listTask = new JsonObject();
				listTask.addProperty("TIPO", rset.getString("TIPO"));
				listTask.addProperty("QTDVINCULO", rset.getString("QTDVINCULO"));
				listTaskArray.add(listTask);
				sumVinculo = sumVinculo.add(rset.getBigDecimal("QTDVINCULO"));
			}

			// A missing contract or a null column gives null. Null makes both retention branches
			// fall through to zero.
			BigDecimal tipoApor = NativeSql.getBigDecimal("DIACARENCEX", "TCSCON", "NUMCONTRATO = :NUMCONTRATO",
					numContrato);

			String tipCob = NativeSql.getString("TIPCOBR", "TCSCON", "NUMCONTRATO = :NUMCONTRATO", numContrato);

			listTask = new JsonObject();
			BigDecimal vlrRetencao = BigDecimalUtil.ZERO_VALUE;
			listTask.addProperty("TIPO", ESTOQUE);
			// The ESTOQUE and "Serviços" conditions split on DIACARENCEX being zero or not. At
			// most one getValorRetencao call runs, with true for zero and false otherwise.
			if ((tipoApor != null && tipoApor.compareTo(BigDecimalUtil.ZERO_VALUE) == 0) && tipCob != null
					&& "P".equals(tipCob)) {
				vlrRetencao = getValorRetencao(jdbc, dwfFacade, numContrato, true);
				listTask.addProperty("QTDVINCULO", vlrRetencao);
			} else {
				listTask.addProperty("QTDVINCULO", BigDecimalUtil.ZERO_VALUE);
			}

			listTaskArray.add(listTask);

			listTask = new JsonObject();
			listTask.addProperty("TIPO", "Serviços");
			if (((tipoApor != null && tipoApor.compareTo(BigDecimalUtil.ZERO_VALUE) != 0)) && tipCob != null
					&& "P".equals(tipCob)) {
				vlrRetencao = getValorRetencao(jdbc, dwfFacade, numContrato, false);
				listTask.addProperty("QTDVINCULO", vlrRetencao);
			} else {
				listTask.addProperty("QTDVINCULO", BigDecimalUtil.ZERO_VALUE);
			}

			listTaskArray.add(listTask);

			// Only the retention computed for ESTOQUE joins the total. The "Serviços" value is
			// listed but never summed. Example: Bloqueio 10.00 with retention 5.5 and DIACARENCEX
			// 0 gives 15.50. With DIACARENCEX 3 and retention 5.5, the total stays 10.00. With
			// DIACARENCEX 0 and TIPCOBR not "P", vlrRetencao is still zero.
			if (tipoApor != null && tipoApor.compareTo(BigDecimalUtil.ZERO_VALUE) == 0) {
				sumVinculo = sumVinculo.add(vlrRetencao);
			}

			JsonObject total = new JsonObject();
			total.addProperty("TOTALVINCULO", BigDecimalUtil.getRounded(sumVinculo, 2));
			listTaskArray.add(total);
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}

		return listTaskArray;
	}

	/**
	 * Runs one UNION query for ENTRADA, SAIDA, ARMAZENAGEM, KIT_ARMAZENAGEM and TRANSGENIA. Each
	 * branch aggregates without GROUP BY, so each yields one row. The caller owns the jdbc
	 * session.
	 */
	public static JsonArray getMovimentacaoCalculos(JdbcWrapper jdbc, BigDecimal numContrato) throws Exception {
		NativeSql sql = null;
		ResultSet rset = null;
		JsonArray listTaskArray = new JsonArray();

		// When true, operations that only update ATUSALDOCONT also count as entries and exits, not
		// just those with ATUALEST set.
		boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" \t'ENTRADA' AS TIPO, ");
			sql.appendSql(" \tSUM( ITE.QTDNEG ) AS TOTAL ");
			sql.appendSql(" FROM ");
			sql.appendSql(" \tTGFCAB CAB, ");
			sql.appendSql(" \tTGFITE ITE, ");
			sql.appendSql(" \tTGFTOP TIO ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" \tITE.NUNOTA = CAB.NUNOTA ");
			sql.appendSql(" \tAND CAB.TIPMOV IN( ");
			sql.appendSql(" \t\t'N', ");
			sql.appendSql(" \t\t'1' ");
			sql.appendSql(" \t) ");
			sql.appendSql(" \tAND CAB.STATUSNOTA = 'L' ");
			sql.appendSql(" \tAND CAB.CODTIPOPER = TIO.CODTIPOPER ");
			// Matching DHTIPOPER to DHALTER joins the operation version the note was created with,
			// so a TGFTOP row counts only once per note.
			sql.appendSql(" \tAND CAB.DHTIPOPER = TIO.DHALTER ");

			if (armControlaEstTerc == true) {
				sql.appendSql(" \tAND (TIO.ATUALEST = 'E' OR TIO.ATUSALDOCONT = 'E')");
			} else {
				sql.appendSql(" \tAND TIO.ATUALEST = 'E' ");
			}

			sql.appendSql(" \tAND CAB.CODTIPOPER NOT IN( ");
			sql.appendSql(" \t\t0, ");
			sql.appendSql(" \t\t0 ");
			sql.appendSql(" \t) ");
			sql.appendSql(" \tAND CAB.NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql(" UNION SELECT ");
			sql.appendSql(" \t'SAIDA' AS TIPO, ");
			sql.appendSql(" \tSUM( ITE.QTDNEG ) AS TOTAL ");
			sql.appendSql(" FROM ");
			sql.appendSql(" \tTGFCAB CAB, ");
			sql.appendSql(" \tTGFITE ITE, ");
			sql.appendSql(" \tTGFLOC LOC, ");
			sql.appendSql(" \tTGFTOP TIP ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" \tCAB.NUNOTA = ITE.NUNOTA ");
			sql.appendSql(" \tAND CAB.STATUSNOTA IN( ");
			sql.appendSql(" \t\t'L', ");
			sql.appendSql(" \t\t'A' ");
			sql.appendSql(" \t) ");
			sql.appendSql(" \tAND CAB.CODTIPOPER = TIP.CODTIPOPER ");
			sql.appendSql(" \tAND CAB.DHTIPOPER = TIP.DHALTER ");

			if (armControlaEstTerc) {
				sql.appendSql(" \tAND (TIP.ATUALEST = 'B' OR TIP.ATUSALDOCONT = 'B')");
			} else {
				sql.appendSql(" \tAND TIP.ATUALEST = 'B' ");
			}
			sql.appendSql(" \tAND CAB.TIPMOV IN('3') ");
			sql.appendSql(" \tAND CAB.NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql(" \tAND ITE.CODLOCALORIG = LOC.CODLOCAL ");
			sql.appendSql(" UNION SELECT ");
			sql.appendSql(" \t'ARMAZENAGEM' AS TIPO, ");
			sql.appendSql(
					" \tNULLVALUE( ROUND( SUM( ROUND( NULLVALUE(( FIN.VLRDESDOB / COT.COTACAO * CON.UNICONVSC ), 0 ), 2 )), 2 ),0) AS TOTAL ");
			sql.appendSql(" FROM ");
			sql.appendSql(" \tTGFCAB CAB, ");
			sql.appendSql(" \tTGFITE ITE, ");
			sql.appendSql(" \tTGFFIN FIN, ");
			sql.appendSql(" \tTCSCON CON, ");
			sql.appendSql(" \tTSICOT COT, ");
			sql.appendSql(" \tTCSPSC PSC ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" \tCAB.NUNOTA = ITE.NUNOTA ");
			// Uses the latest quote on or before today for the contract's currency. Each
			// installment is converted and rounded to 2 places before the sum is rounded again.
			// Example: VLRDESDOB 100, COTACAO 4 and UNICONVSC 1 give 25.00.
			sql.appendSql(" \tAND COT.DTMOV =( ");
			sql.appendSql(" \t\tSELECT ");
			sql.appendSql(" \t\t\tMAX( DTMOV ) ");
			sql.appendSql(" \t\tFROM ");
			sql.appendSql(" \t\t\tTSICOT ");
			sql.appendSql(" \t\tWHERE ");
			sql.appendSql(" \t\t\tCODMOEDA = CON.CODMOEDA ");
			sql.appendSql(" \t\t\tAND DTMOV <= dbdate() ");
			sql.appendSql(" \t) ");
			sql.appendSql(" \tAND COT.CODMOEDA = CON.CODMOEDA ");
			sql.appendSql(" \tAND PSC.NUMCONTRATO = CAB.NUMCONTRATO ");
			sql.appendSql(" \tAND CON.NUMCONTRATO = CAB.NUMCONTRATO ");
			sql.appendSql(" \tAND FIN.NUNOTA = CAB.NUNOTA ");
			// Only installments without a settlement date are counted.
			sql.appendSql(" \tAND FIN.DHBAIXA IS NULL ");
			sql.appendSql(" \tAND CAB.TIPMOV = '4' ");
			sql.appendSql(" \tAND CAB.CODTIPOPER IN( ");
			sql.appendSql(" \t\tSELECT ");
			sql.appendSql(" \t\t\tCODTIPOPER ");
			sql.appendSql(" \t\tFROM ");
			sql.appendSql(" \t\t\tTGFTOP ");
			sql.appendSql(" \t\tWHERE ");
			sql.appendSql(" \t\t\tARMTIPAPU = '7' ");
			sql.appendSql(" \t\t\tAND TIPMOV = '4' ");
			sql.appendSql(" \t\t\tAND CODTIPOPER IS NOT NULL ");
			sql.appendSql(" \t\tGROUP BY ");
			sql.appendSql(" \t\t\tCODTIPOPER ");
			sql.appendSql(" \t) ");
			sql.appendSql(" \tAND CAB.NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql(" \tAND CAB.STATUSNOTA = 'L' ");
			sql.appendSql(" UNION SELECT ");
			sql.appendSql(" \t'KIT_ARMAZENAGEM' AS TIPO, ");
			// This branch differs from ARMAZENAGEM in its ARMTIPAPU code. It also has no outer
			// NULLVALUE, so with no matching installments its TOTAL is null.
			sql.appendSql(
					" \tROUND( SUM( ROUND( NULLVALUE(( FIN.VLRDESDOB / COT.COTACAO * CON.UNICONVSC ), 0 ), 2 )), 2 ) AS TOTAL ");
			sql.appendSql(" FROM ");
			sql.appendSql(" \tTGFCAB CAB, ");
			sql.appendSql(" \tTGFITE ITE, ");
			sql.appendSql(" \tTGFFIN FIN, ");
			sql.appendSql(" \tTCSCON CON, ");
			sql.appendSql(" \tTSICOT COT, ");
			sql.appendSql(" \tTCSPSC PSC ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" \tCAB.NUNOTA = ITE.NUNOTA ");
			sql.appendSql(" \tAND COT.DTMOV =( ");
			sql.appendSql(" \t\tSELECT ");
			sql.appendSql(" \t\t\tMAX( DTMOV ) ");
			sql.appendSql(" \t\tFROM ");
			sql.appendSql(" \t\t\tTSICOT ");
			sql.appendSql(" \t\tWHERE ");
			sql.appendSql(" \t\t\tCODMOEDA = CON.CODMOEDA ");
			sql.appendSql(" \t\t\tAND DTMOV <= dbdate() ");
			sql.appendSql(" \t) ");
			sql.appendSql(" \tAND COT.CODMOEDA = CON.CODMOEDA ");
			sql.appendSql(" \tAND PSC.NUMCONTRATO = CAB.NUMCONTRATO ");
			sql.appendSql(" \tAND CON.NUMCONTRATO = CAB.NUMCONTRATO ");
			sql.appendSql(" \tAND FIN.NUNOTA = CAB.NUNOTA ");
			sql.appendSql(" \tAND FIN.DHBAIXA IS NULL ");
			sql.appendSql(" \tAND CAB.TIPMOV = '4' ");
			sql.appendSql(" \tAND CAB.NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql(" \tAND CAB.CODTIPOPER IN( ");
			sql.appendSql(" \t\tSELECT ");
			sql.appendSql(" \t\t\tCODTIPOPER ");
			sql.appendSql(" \t\tFROM ");
			sql.appendSql(" \t\t\tTGFTOP ");
			sql.appendSql(" \t\tWHERE ");
			sql.appendSql(" \t\t\tARMTIPAPU = '6' ");
			sql.appendSql(" \t\t\tAND TIPMOV = '4' ");
			sql.appendSql(" \t\t\tAND CODTIPOPER IS NOT NULL ");
			sql.appendSql(" \t\tGROUP BY ");
			sql.appendSql(" \t\t\tCODTIPOPER ");
			sql.appendSql(" \t) ");
			sql.appendSql(" \tAND CAB.STATUSNOTA = 'L' ");
			sql.appendSql(" UNION SELECT ");
			sql.appendSql(" \t'TRANSGENIA' AS TIPO, ");
			sql.appendSql(" \tNULLVALUE( ");
			sql.appendSql(" \t\tSUM( GTM.QTDNEG ), ");
			sql.appendSql(" \t\t0 ");
			sql.appendSql(" \t) AS TOTAL");
			sql.appendSql(" FROM ");
			sql.appendSql(" \tTGAGTM GTM ");
			// A left join keeps GTM rows that have no matching note.
			sql.appendSql(" LEFT JOIN TGFCAB CAB ON ");
			sql.appendSql(" \tCAB.NUNOTA = GTM.NUNOTA ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" \tGTM.NUMCONTRATO = :NUMCONTRATO ");
			sql.setNamedParameter("NUMCONTRATO", numContrato);
			rset = sql.executeQuery();
			JsonObject listTask = new JsonObject();

			// UNION has no ORDER BY, so row order is not fixed; consumers must match rows by TIPO.
			// A null TOTAL from getString becomes a JSON null through addProperty.
			while (rset.next()) {
				listTask = new JsonObject();
				listTask.addProperty("TIPO", rset.getString("TIPO"));
				listTask.addProperty("TOTAL", rset.getString("TOTAL"));
				listTaskArray.add(listTask);
			}
			listTaskArray.add(listTask);
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}

		return listTaskArray;
	}

	/**
	 * Opens and closes its own session, so the caller passes no connection. Returns one row per
	 * note, origin location and CONTROLE, ordered by NUNOTA, followed by entry and exit totals.
	 */
	public static JsonArray getMovimentacaoImpurezas(BigDecimal numContrato) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		JsonArray listEntradaArray = new JsonArray();

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			Collection<BigDecimal> tipsOper = new ArrayList<BigDecimal>();
			// The operation filter is limited to the two operation codes read from these
			// parameters.
			tipsOper.add(new BigDecimal(MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.top.impurezas.sai")));
			tipsOper.add(new BigDecimal(MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codTipOper")));

			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" \tCAB.TIPMOV, ");
			sql.appendSql("   CAB.NUMNOTA,  ");
			sql.appendSql(" \tCAB.STATUSNOTA, ");
			sql.appendSql(" \tCAB.NUNOTA, ");
			sql.appendSql("   CAB.DTNEG,  ");
			sql.appendSql(" \tSUM( ITE.QTDNEG ) AS QTDNEG, ");
			sql.appendSql("   ITE.CODLOCALORIG, ");
			sql.appendSql("   LOC.DESCRLOCAL, ");
			sql.appendSql(" \tITE.CONTROLE, ");
			sql.appendSql(" \tCAB.CODMOTORISTA, ");
			sql.appendSql(" \tCAB.CODVEICULO, ");
			sql.appendSql(" \tCAB.CODPARC, ");
			sql.appendSql(" \t( ");
			sql.appendSql(" \t\tSELECT ");
			sql.appendSql(" \t\t\tVEI.PLACA ");
			sql.appendSql(" \t\tFROM ");
			sql.appendSql(" \t\t\tTGFVEI VEI ");
			sql.appendSql(" \t\tWHERE ");
			sql.appendSql(" \t\t\tVEI.CODVEICULO = CAB.CODVEICULO ");
			sql.appendSql(" \t) AS PLACA, ");
			sql.appendSql(" \t( ");
			sql.appendSql(" \t\tSELECT ");
			sql.appendSql(" \t\t\tPAR.NOMEPARC ");
			sql.appendSql(" \t\tFROM ");
			sql.appendSql(" \t\t\tTGFPAR PAR ");
			sql.appendSql(" \t\tWHERE ");
			sql.appendSql(" \t\t\tPAR.CODPARC = CAB.CODMOTORISTA ");
			sql.appendSql(" \t) AS MOTORISTA ");
			sql.appendSql(" FROM ");
			sql.appendSql("  TGFCAB CAB, ");
			sql.appendSql("   TGFITE ITE, ");
			sql.appendSql(" \tTGFLOC LOC, ");
			sql.appendSql(" \tTGFTOP TIP ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" \tCAB.NUNOTA = ITE.NUNOTA ");
			sql.appendSql(" \tAND CAB.STATUSNOTA IN( ");
			sql.appendSql(" \t\t'L', ");
			sql.appendSql(" \t\t'A' ");
			sql.appendSql(" \t) ");
			sql.appendSql(" \tAND CAB.CODTIPOPER = TIP.CODTIPOPER ");
			sql.appendSql(" \tAND CAB.DHTIPOPER = TIP.DHALTER ");
			sql.appendSql(" \tAND CAB.CODTIPOPER IN ( " + UsuarioUtil.buildJDBCParamListValues(tipsOper) + " )");
			sql.appendSql("   AND CAB.NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql("   AND ITE.CODLOCALORIG = LOC.CODLOCAL ");
			sql.appendSql(" GROUP BY ");
			sql.appendSql(" \tCAB.TIPMOV, ");
			sql.appendSql("   CAB.NUMNOTA,  ");
			sql.appendSql(" \tCAB.STATUSNOTA, ");
			sql.appendSql(" \tCAB.NUNOTA, ");
			sql.appendSql("   CAB.DTNEG,  ");
			sql.appendSql("   ITE.CODLOCALORIG, ");
			sql.appendSql("   LOC.DESCRLOCAL, ");
			sql.appendSql(" \tITE.CONTROLE, ");
			sql.appendSql(" \tCAB.CODMOTORISTA, ");
			sql.appendSql(" \tCAB.CODVEICULO, ");
			sql.appendSql(" \tCAB.CODPARC ");
			sql.appendSql(" ORDER BY ");
			sql.appendSql(" \tCAB.NUNOTA ");
			sql.setNamedParameter("NUMCONTRATO", numContrato);

			rset = sql.executeQuery();
			BigDecimal sumImpurezasEnt = BigDecimalUtil.ZERO_VALUE;
			BigDecimal sumImpurezasSai = BigDecimalUtil.ZERO_VALUE;

			// SimpleDateFormat is not thread-safe. It is created per call, so it is never shared.
			SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");

			while (rset.next()) {
				JsonObject listTask = new JsonObject();
				// TIPMOV "N" is an entry and any other value is an exit. The same test decides
				// which total a row joins. Example: N 30, N 20 and "3" 5 give TOTALIMPUREZAENT 50
				// and TOTALIMPUREZASAI 5.
				listTask.addProperty("MOVIMENTO", "N".equals(rset.getString("TIPMOV")) ? ENTRADA : SAIDAS);
				listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
				listTask.addProperty("NUNOTA", rset.getBigDecimal("NUNOTA"));
				listTask.addProperty("DTNEG", formatador.format(rset.getDate("DTNEG")));
				listTask.addProperty("QTDNEG", rset.getString("QTDNEG"));
				listTask.addProperty("PLACA", rset.getString("PLACA"));
				listTask.addProperty("CODMOTORISTA", rset.getString("CODMOTORISTA"));
				listTask.addProperty("MOTORISTA", rset.getString("MOTORISTA"));
				listTask.addProperty("CODLOCALORIG", rset.getString("CODLOCALORIG"));
				listTask.addProperty("DESCRLOCAL", rset.getString("DESCRLOCAL"));
				listTask.addProperty("CONTROLE", rset.getString("CONTROLE"));
				listEntradaArray.add(listTask);

				if ("N".equals(rset.getString("TIPMOV"))) {
					sumImpurezasEnt = sumImpurezasEnt.add(rset.getBigDecimal("QTDNEG"));
				} else {
					sumImpurezasSai = sumImpurezasSai.add(rset.getBigDecimal("QTDNEG"));
				}
			}

			JsonObject total = new JsonObject();
			total.addProperty("TOTALIMPUREZAENT", sumImpurezasEnt);
			total.addProperty("TOTALIMPUREZASAI", sumImpurezasSai);
			listEntradaArray.add(total);

		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			// This method opened the session, so it closes it, after the statement and result set
			// are released.
			JdbcWrapper.closeSession(jdbc);
		}

		return listEntradaArray;
	}

}
