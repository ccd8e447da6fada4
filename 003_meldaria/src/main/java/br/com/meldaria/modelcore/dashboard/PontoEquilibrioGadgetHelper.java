/*
 * Builds the daily series for a break-even chart. Each entry pairs a dd/MM label with the period's
 * fixed cost, the contribution margin accumulated up to that day and, for the current month, a
 * projected margin. A per-day aggregate query is built and run through NativeSql, either over the
 * consolidated table TGFMGC or live over notes and items, depending on the filters.
 * processarPontoEquilibrio totals fixed cost and sales over all rows and adjusts the fixed cost
 * through MargemContribuicaoHelper. It then walks the calendar from the start date, filling days
 * without sales with the last cumulative margin, and extends to month end with a business-day
 * average when the end date is in the current month.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineConfig;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineHelper;
import br.com.meldaria.modelcore.comercial.gerenteonline.MargemContribuicaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;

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
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PontoEquilibrioGadgetHelper {
	
	/**
	 * Passes null filters, which selects the live query with no GOL filters applied.
	 */
	public static Collection processarPontoEquilibrio(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal) throws Exception {
		return processarPontoEquilibrio(jdbc, codUsu, periodoInicial, periodoFinal, null);
	}
	
	/**
	 * Returns the map's values in insertion order, each as {dd/MM label, fixed cost, cumulative
	 * margin or null, trend or null}. A later put for an existing label replaces its value but
	 * keeps its original position in the LinkedHashMap.
	 */
	public static Collection processarPontoEquilibrio(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal, FiltersGOL filtersGOL) throws Exception {
		SimpleDateFormat sdfddMM = new SimpleDateFormat("dd/MM");
		Map<String, Object[]> mapPontoEquilibrio = new LinkedHashMap<String, Object[]>();
		// A null filter object always leads to the live query. The consolidated branch needs
		// filtersGOL to be non-null because it dereferences it.
		boolean usaTabelaConsolidada = (filtersGOL == null ? false : filtersGOL.isUsaTabelaConsolidada()); 

		NativeSql sql = new NativeSql(jdbc);
		try {

			MargemContribuicaoHelper margemHelper = new MargemContribuicaoHelper(jdbc, filtersGOL);
			// config supplies the user ID for certification filtering and, in the live query, the
			// saved custom filters.
			GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
			
		
			if(usaTabelaConsolidada) {
				prepareQueryPontoEquilibrioConsolidado(periodoInicial, periodoFinal, filtersGOL, sql, config);
			} else {
				prepareQueryPontoEquilibrioOnline(periodoInicial, periodoFinal, filtersGOL, sql, margemHelper, config);
			}
	
			// Rows arrive one per day in ascending date order because of GROUP BY and ORDER BY on
			// the day, and the forward-only calendar walk below depends on that order.
			ResultSet rs = sql.executeQuery();
	
			Calendar dtCurrent = new GregorianCalendar();
			dtCurrent.setTimeInMillis(periodoInicial.getTime());
			Calendar dataBD = new GregorianCalendar();
			BigDecimal vlrGastoFixo = BigDecimal.ZERO;
			BigDecimal vlrMargemContribuicao = BigDecimal.ZERO;
			BigDecimal faturamento = BigDecimal.ZERO;
			String strData = null;
			Collection<Object[]> resultQuery = new ArrayList<Object[]>();
			while (rs.next()) {
				// Fixed cost and sales are totalled over the whole period rather than per day, so
				// every entry later carries the same fixed-cost value.
				vlrGastoFixo = vlrGastoFixo.add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("PARTCUSTOFIXO")));
				faturamento = faturamento.add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALORVENDA")));
				resultQuery.add(new Object[] { rs.getTimestamp("DATA"), BigDecimalUtil.getValueOrZero(rs.getBigDecimal("MARGEMCONTRIB")) });
			}
			
			// Ajusta o valor de gasto fixo, em função dos custos variáveis %
			vlrGastoFixo = new BigDecimal(margemHelper.ajustarValor(config, periodoInicial, periodoFinal, faturamento.doubleValue(), 0d, vlrGastoFixo.doubleValue(), false));
	
			// Days up to and including each row's date are written with the margin accumulated
			// before that row. dtCurrent is then reset to the row's date, so the next pass or the
			// tail loop rewrites that same day with the total that includes it. Example: start
			// 01/03, rows 03/03 with margin 10 and 05/03 with margin 20. Days 01–02/03 get 0,
			// 03–04/03 end with 10, and 05/03 ends with 30.
			for (Object[] record : resultQuery) {
				dataBD.setTimeInMillis(((Timestamp) record[0]).getTime());
	
				while (dtCurrent.getTime().compareTo(dataBD.getTime()) <= 0) {
					strData = sdfddMM.format(dtCurrent.getTime());
					Object[] os = { strData, vlrGastoFixo, vlrMargemContribuicao, null };
					mapPontoEquilibrio.put(strData, os);
					dtCurrent.add(Calendar.DAY_OF_MONTH, 1);
				}
	
				vlrMargemContribuicao = vlrMargemContribuicao.add((BigDecimal) record[1]);
	
				dtCurrent.setTimeInMillis(dataBD.getTimeInMillis());
			}
	
			// Fills from the last row's date to the end date with the final cumulative margin.
			// With no rows at all, every day of the period gets margin zero.
			dataBD.setTimeInMillis(periodoFinal.getTime());
	
			while (dtCurrent.getTime().compareTo(dataBD.getTime()) <= 0) {
				strData = sdfddMM.format(dtCurrent.getTime());
				Object[] os = { strData, vlrGastoFixo, vlrMargemContribuicao, null };
				mapPontoEquilibrio.put(strData, os);
				dtCurrent.add(Calendar.DAY_OF_MONTH, 1);
			}
	
			// Projection happens only when the end date's month and year match the system clock's.
			if (pertenceAoMesAnoCorrente(periodoFinal)) {
				// The business-day calendar uses the CODCID of the Empresa row with primary key 1.
				DynamicVO empresaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", BigDecimal.ONE);
				dataBD.setTimeInMillis(System.currentTimeMillis());
				// dataBD becomes the last day of the current month, which is the projection's
				// limit; it keeps the current time of day.
				dataBD.set(Calendar.DAY_OF_MONTH, dataBD.getActualMaximum(Calendar.DAY_OF_MONTH));
	
				BigDecimal somaTendencia = vlrMargemContribuicao;
				MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
				int diasUteis = FeriadoUtil.getDiasUteis(periodoInicial, periodoFinal, empresaVO.asBigDecimal("CODCID"));
				BigDecimal vlrTendencia = BigDecimal.ZERO;
	
				// dtCurrent is now past the end date. This entry joins the actual and projected
				// lines by carrying both the real cumulative margin and the same value as the
				// trend's starting point.
				strData = sdfddMM.format(dtCurrent.getTime());
				mapPontoEquilibrio.put(strData, new Object[] { strData, vlrGastoFixo, vlrMargemContribuicao, somaTendencia });
				dtCurrent.add(Calendar.DAY_OF_MONTH, 1);
	
				// The daily average is the period margin divided by the business days between
				// start and end, at 64 significant digits with HALF_UP rounding. Zero business
				// days gives a flat projection. Example: a margin of 300 over 10 business days
				// adds 30 on each later business day, giving 300, 330, 360.
				if (diasUteis == 0) vlrTendencia = BigDecimal.ZERO;
				else vlrTendencia = vlrMargemContribuicao.divide(BigDecimal.valueOf(diasUteis), mathCtx);
	
				while (dtCurrent.getTime().compareTo(dataBD.getTime()) <= 0) {
					strData = sdfddMM.format(dtCurrent.getTime());
	
					if (FeriadoUtil.isDiaUtil(dtCurrent, empresaVO.asBigDecimal("CODCID"))) {
						somaTendencia = somaTendencia.add(vlrTendencia);
					}
	
					// Projected days carry no actual margin (null), only the trend. Non-business
					// days repeat the previous trend value.
					Object[] os = { strData, vlrGastoFixo, null, somaTendencia };
					mapPontoEquilibrio.put(strData, os);
					dtCurrent.add(Calendar.DAY_OF_MONTH, 1);
				}
			}
		} finally {
			// Runs both on success and when an exception is thrown.
			NativeSql.releaseResources(sql);
		}
		return mapPontoEquilibrio.values();
	}

	/**
	 * Reached only from the consolidated branch, where filtersGOL is non-null. Sums the
	 * pre-aggregated TGFMGC columns per calendar day.
	 */
	private static void prepareQueryPontoEquilibrioConsolidado(Timestamp periodoInicial, Timestamp periodoFinal, FiltersGOL filtersGOL, NativeSql sql, GerenteOnLineConfig config) throws Exception {
				
		sql.appendSql(" SELECT SUM(PARTCUSTOFIXO) PARTCUSTOFIXO, SUM(MARGEMCONTRIB) MARGEMCONTRIB, SUM(VALORVENDA) VALORVENDA, onlydate(TGFMGC.REFERENCIA) DATA /* ${campos} */"); 
		sql.appendSql(" FROM TGFMGC /* ${tabelas} */ ");
		sql.appendSql(" WHERE 1 = 1 /* ${where} */ ");
		
		filtersGOL.setUsaTabelaConsolidada(true);
		
		filtersGOL.addJoins(sql);
		filtersGOL.addWhere(sql);
		filtersGOL.addFiltroConfiguracaoConsolidacao(sql);
				
		// Bounds are the raw timestamps, unlike the live query, which widens them to day start and
		// day end.
		sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" >= :DT.INI");
		sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" <= :DT.FIN");
		
		// Applies the central certification filter for the config's user to TGFMGC rows.
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFMGC", config.getUserID());			
		
		// Agrupamentos
		sql.appendSql(" GROUP BY onlydate(TGFMGC.REFERENCIA) ");
		// Ascending day order is required by the calendar walk in processarPontoEquilibrio.
		sql.appendSql(" ORDER BY onlydate(TGFMGC.REFERENCIA) ");
				
		sql.setNamedParameter("DT.INI", periodoInicial);
		sql.setNamedParameter("DT.FIN", periodoFinal);
	}

	/**
	 * The date, fixed-cost, margin and sales expressions come from MargemContribuicaoHelper. Its
	 * final two calls rewrite the assembled text, so they must stay after everything else is
	 * appended.
	 */
	private static void prepareQueryPontoEquilibrioOnline(Timestamp periodoInicial, Timestamp periodoFinal, FiltersGOL filtersGOL, NativeSql sql, MargemContribuicaoHelper margemHelper, GerenteOnLineConfig config) throws Exception {
		// com.gol.data.venda is an ordinal into TipoData, whose mapped column chooses which note
		// date drives grouping and period bounds. A value outside the enum's range throws
		// ArrayIndexOutOfBoundsException.
		int valueParamTipoDataVenda = ((BigDecimal) MGECoreParameter.getParameter("com.gol.data.venda")).intValue();
		BigDecimal paramTemComissao = (BigDecimal)MGECoreParameter.getParameter("com.gol.tem.comissao");
		boolean paramTemCusVarTit = ((Boolean) MGECoreParameter.getParameter("com.tem.custo.var.tit")).booleanValue(); 
		
		// The chosen date column is truncated with onlyDate so all notes of one day group into a
		// single row. The same expression is reused in GROUP BY and ORDER BY.
		String strCampoDataVenda = new StringBuilder("onlyDate(").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParamTipoDataVenda])).append(")").toString();
		sql.appendSql(" SELECT ").appendSql(strCampoDataVenda).appendSql(" AS DATA, ");
		sql.appendSql(margemHelper.buildCustoFixo()).appendSql(", ");
		sql.appendSql(margemHelper.buildMargem(true));
		sql.appendSql(", ").appendSql(margemHelper.buildVenda());
		
		sql.appendSql(" FROM TGFCAB ");
		// The multi-commission join is added only when the commission parameter is positive and
		// multiple commission is enabled. It is appended directly after TGFCAB, before the
		// comma-separated tables.
		if (paramTemComissao.intValue() > 0 && MGECoreParameter.getParameterAsBoolean("com.comissao.multipla")) {
			sql.appendSql(MargemContribuicaoHelper.getLeftJoinComissaoMultipla());
		}	
		
		if(paramTemCusVarTit) {
			sql.appendSql(MargemContribuicaoHelper.getCusVarTit());
		}		
		
		// Same column as the select's date. The tax join receives it with the "TGFCAB." prefix
		// stripped.
		String nomeCampoData = GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParamTipoDataVenda]);
			
		sql.appendSql(" , TGFITE ITE ");	
		
		// Join de impostos apenas para o dialeto 1
		if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
			sql.appendSql(MargemContribuicaoHelper.getLeftJoinImpostos(nomeCampoData.replace("TGFCAB.", ""), true, true));
		}
		
		sql.appendSql(" , TGFTPV ");
		sql.appendSql(" , TGFTOP ");
		// getFromCustoVariavel adds its FROM entries here and is paired with getWhereCustoVariavel
		// further down.
		margemHelper.getFromCustoVariavel(sql);
		sql.appendSql(" , VGFCAB VCA ");
		sql.appendSql(" , TGFEMP EMP ");
		sql.appendSql(" , TGFCGM CGM ");
		sql.appendSql(" , TGFVEN ");
		sql.appendSql(" , TGFPRO ");
		sql.appendSql("/* ${tabelas} */");

		// Inicio Where
		sql.appendSql(" WHERE TGFCAB.STATUSNOTA = 'L' ");

		sql.appendSql("   AND TGFCAB.NUNOTA = ITE.NUNOTA ");

		sql.appendSql("   AND TGFCAB.NUNOTA = VCA.NUNOTA ");
		
		sql.appendSql("   AND TGFCAB.CODEMP = EMP.CODEMP ");

		sql.appendSql("   AND ITE.USOPROD <> 'D' ");
		sql.appendSql("   AND ITE.SEQUENCIA > 0 ");

		sql.appendSql("   AND TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER ");
		// Operation type and sale type are matched on both code and DHALTER, which ties each note
		// to one version of each.
		sql.appendSql("   AND TGFCAB.DHTIPOPER = TGFTOP.DHALTER ");
		sql.appendSql("   AND TGFTOP.GOLSINAL = -1 ");

		sql.appendSql("   AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA ");
		sql.appendSql("   AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER ");

		sql.appendSql("   AND TGFCAB.CODVEND = TGFVEN.CODVEND ");
		
		sql.appendSql("   AND CGM.CODEMP = EMP.CODEMP ");
		// The CGM row for each company is chosen by a database function of the note's DTNEG.
		// ${user.name} stays in the text as a placeholder.
		sql.appendSql("   AND CGM.DTREF = ${user.name}.Snk_Get_DTREFCustoGOL(EMP.CODEMP, TGFCAB.DTNEG) ");
		
		// The item join flag and the ITE alias are set before addWhere(sql, false) appends the
		// filter conditions.
		if (filtersGOL != null) {
			filtersGOL.addJoinEstado(sql);
			filtersGOL.addJoinParceiro(sql);
			filtersGOL.setFazJoinComTGFITE(true);
			filtersGOL.addAliasTGFITE("ITE");
			
			filtersGOL.addWhere(sql, false);
		}
		
		margemHelper.getWhereCustoVariavel(sql);
		
		sql.appendSql("   AND ITE.CODPROD = TGFPRO.CODPROD ");
		sql.appendSql("   /* INICIO CERTIFICACAO TGFCAB=TGFCAB */ ");
		sql.appendSql("   /* FIM CERTIFICACAO */ ");

		String strDtVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParamTipoDataVenda]);
		// The DT.INI and DT.FIN bounds are set at the end, to the start of the first day and the
		// end of the last day.
		sql.appendSql("   AND ").appendSql(strDtVenda).appendSql(" >= :DT.INI");
		sql.appendSql("   AND ").appendSql(strDtVenda).appendSql(" <= :DT.FIN");

		// Only items whose product has a TGFCUS row dated on or before the note's DTNEG are
		// counted.
		adicionaExistsProdutoComCusto(sql);
				
		// Aliases das entidades usadas nos filtros personalizados
		Map<String, String> manualAlias = new HashMap<String, String>();
		// Keys are entity names used in saved custom filters, and values must match the aliases in
		// this query. For example, "CUS" is the alias inside the EXISTS subquery.
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("ItemNota", "ITE");
		manualAlias.put("Custo", "CUS");
		manualAlias.put("TipoNegociacao", "TGFTPV");
		manualAlias.put("TipoOperacao", "TGFTOP");
		manualAlias.put("ViewCabecalhoNota", "VCA");
		manualAlias.put("EmpresaFinanceiro", "EMP");
		manualAlias.put("Vendedor", "TGFVEN");
		manualAlias.put("Produto", "TGFPRO");
		
		// Certificação
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());			
		
		// Aplica os filtros personalizados
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.vendas", manualAlias));
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));

		// Agrupamentos
		sql.appendSql(" GROUP BY ").appendSql(strCampoDataVenda);
		sql.appendSql(" ORDER BY ").appendSql(strCampoDataVenda);
		
		sql.setNamedParameter("DT.INI", new Timestamp(TimeUtils.getDayStart(periodoInicial.getTime())));
		sql.setNamedParameter("DT.FIN", GerenteOnLineHelper.getDayEnd(periodoFinal));
		
		// Called last, after the statement and its parameters are complete.
		margemHelper.atualizarQuery(sql);
		margemHelper.arrumarQueryCustoPor(sql);
	}	
	
	/**
	 * Correlated subquery that refers to the outer aliases ITE and TGFCAB, so it must be appended
	 * inside a query that defines both.
	 */
	private static void adicionaExistsProdutoComCusto(NativeSql sql) {
		sql.appendSql(" AND EXISTS ("); 
		sql.appendSql("    SELECT 1 FROM TGFCUS CUS");
		sql.appendSql("             WHERE CUS.CODPROD = ITE.CODPROD ");
		sql.appendSql("              AND CUS.DTATUAL <= TGFCAB.DTNEG) ");
	}

	/**
	 * True when dt falls in the same year and month as the system clock, using the default time
	 * zone.
	 */
	private static boolean pertenceAoMesAnoCorrente(Timestamp dt) {
		Calendar calCurrent = new GregorianCalendar();
		calCurrent.setTimeInMillis(System.currentTimeMillis());

		Calendar calDt = new GregorianCalendar();
		calDt.setTimeInMillis(dt.getTime());

		if (calCurrent.get(Calendar.YEAR) == calDt.get(Calendar.YEAR) && calCurrent.get(Calendar.MONTH) == calDt.get(Calendar.MONTH) && calDt.get(Calendar.DAY_OF_MONTH) <= calDt.getActualMaximum(Calendar.DAY_OF_MONTH)) return true;

		return false;
	}
}
