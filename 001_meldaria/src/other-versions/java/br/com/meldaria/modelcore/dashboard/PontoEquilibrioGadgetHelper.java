/*
 * Builds the daily series for a break-even chart: one row per day with a fixed-cost line, a
 * running contribution-margin total and, for the current month, a projected trend. A single query
 * returns per-day fixed cost, margin and sales. It reads either the consolidated TGFMGC table or
 * the live invoice tables, depending on the filters. processarPontoEquilibrio runs that query,
 * totals the fixed cost, then walks the calendar from the start to the end date. Each row is a
 * four-slot array: dd/MM label, fixed cost, cumulative margin, trend.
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
	 * Same as the five-argument overload with no filters, so the live (non-consolidated) query is
	 * always used.
	 */
	public static Collection processarPontoEquilibrio(JdbcWrapper jdbc, BigDecimal codUsu,
			Timestamp periodoInicial, Timestamp periodoFinal) throws Exception {
		return processarPontoEquilibrio(jdbc, codUsu, periodoInicial, periodoFinal, null);
	}

	public static Collection processarPontoEquilibrio(JdbcWrapper jdbc, BigDecimal codUsu,
			Timestamp periodoInicial, Timestamp periodoFinal, FiltersGOL filtersGOL) throws Exception {
		SimpleDateFormat sdfddMM = new SimpleDateFormat("dd/MM");
		// Keyed by the dd/MM label so that a later put for the same day overwrites the earlier row
		// while keeping its first insertion position.
		Map<String, Object[]> mapPontoEquilibrio = new LinkedHashMap<>();

		// A null filter object means the live query.
		boolean usaTabelaConsolidada = filtersGOL != null && filtersGOL.isUsaTabelaConsolidada();

		NativeSql sql = new NativeSql(jdbc);
		try {
			MargemContribuicaoHelper margemHelper = new MargemContribuicaoHelper(jdbc, filtersGOL);
			GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
			// A consolidation configuration set on the filters replaces the one loaded for the
			// user.
			if (filtersGOL != null && filtersGOL.getCodConfigConsolidacao() != null) {
				config.setCodConfigConsolidacao(filtersGOL.getCodConfigConsolidacao().longValue());
			}

			if (usaTabelaConsolidada) {
				prepareQueryPontoEquilibrioConsolidado(periodoInicial, periodoFinal, filtersGOL, sql, config);
			} else {
				prepareQueryPontoEquilibrioOnline(periodoInicial, periodoFinal, filtersGOL, sql, margemHelper, config);
			}

			ResultSet rs = sql.executeQuery();

			Calendar dtCurrent = new GregorianCalendar();
			dtCurrent.setTimeInMillis(periodoInicial.getTime());

			Calendar dataBD = new GregorianCalendar();
			BigDecimal vlrGastoFixo = BigDecimal.ZERO;
			BigDecimal vlrMargemContribuicao = BigDecimal.ZERO;
			BigDecimal faturamento = BigDecimal.ZERO;

			String strData = null;
			// Rows are buffered rather than written straight away, because every day row carries
			// the total fixed cost and that total is only known after the last row is read.
			Collection<Object[]> resultQuery = new ArrayList<Object[]>();
			//data, margemContribuicao
			while (rs.next()) {
				vlrGastoFixo = vlrGastoFixo.add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("PARTCUSTOFIXO")));
				faturamento = faturamento.add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALORVENDA")));
				resultQuery.add(new Object[]
				{ rs.getTimestamp("DATA"), BigDecimalUtil.getValueOrZero(rs.getBigDecimal("MARGEMCONTRIB")) });
			}
			// The summed fixed cost is replaced by what ajustarValor returns for this period and
			// total sales. The values cross into doubles and back, so the result is not exact
			// decimal arithmetic.
			vlrGastoFixo = new BigDecimal(margemHelper.ajustarValor(config, periodoInicial, periodoFinal,
					faturamento.doubleValue(), 0.0, vlrGastoFixo.doubleValue(), false));

			for (Object[] record : resultQuery) {
				//Dados preenchidos analizando a ultima data do periodo pesquisado.
				dataBD.setTimeInMillis(((Timestamp)record[0]).getTime());

				// Days from the cursor up to the record's date get the margin accumulated so far,
				// which excludes this record. Example: with records on 03/05 (200) and 05/05 (300)
				// starting at 01/05, the first pass writes 01–03/05 with 0.
				while (dtCurrent.getTime().compareTo(dataBD.getTime()) <= 0) {
					strData = sdfddMM.format(dtCurrent.getTime());
					mapPontoEquilibrio.put(strData, new Object[]
					{ strData, vlrGastoFixo, vlrMargemContribuicao, null });
					dtCurrent.add(Calendar.DAY_OF_MONTH, 1);
				}

				// The cursor is then moved back onto the record's own day, not the day after. The
				// next fill loop therefore rewrites that day with the total that includes it. In
				// the example, 03/05 ends as 200 and 05/05 as 500.
				vlrMargemContribuicao = vlrMargemContribuicao.add((BigDecimal)record[1]);

				dtCurrent.setTimeInMillis(dataBD.getTimeInMillis());
			}

			dataBD.setTimeInMillis(periodoFinal.getTime());
			// Fills the remaining days up to periodoFinal with the final total, and also rewrites
			// the last record's day. With no rows at all, every day from start to end gets margin
			// 0.
			while (dtCurrent.getTime().compareTo(dataBD.getTime()) <= 0) {

				strData = sdfddMM.format(dtCurrent.getTime());
				mapPontoEquilibrio.put(strData, new Object[]
				{ strData, vlrGastoFixo, vlrMargemContribuicao, null });

				dtCurrent.add(Calendar.DAY_OF_MONTH, 1);
			}

			// The trend is only projected when the end date falls in the current calendar year and
			// month.
			if (pertenceAoMesAnoCorrente(periodoFinal)) {
				// The company with primary key 1 supplies the city code that drives the
				// working-day and holiday checks.
				DynamicVO empresaVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa",
						BigDecimal.ONE);

				dataBD.setTimeInMillis(System.currentTimeMillis());
				// The projection stops at the last day of the current month, counted from the
				// system clock rather than from periodoFinal.
				dataBD.set(Calendar.DAY_OF_MONTH, dataBD.getActualMaximum(Calendar.DAY_OF_MONTH));

				BigDecimal somaTendencia = vlrMargemContribuicao;

				MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

				int diasUteis = FeriadoUtil.getDiasUteis(periodoInicial, periodoFinal, empresaVO.asBigDecimal("CODCID"));
				BigDecimal vlrTendencia = BigDecimal.ZERO;

				// The cursor now sits one day past periodoFinal. That day gets both the actual
				// total and the trend start value, so the two lines meet.
				strData = sdfddMM.format(dtCurrent.getTime());
				mapPontoEquilibrio.put(strData, new Object[]
				{ strData, vlrGastoFixo, vlrMargemContribuicao, somaTendencia });

				dtCurrent.add(Calendar.DAY_OF_MONTH, 1);

				// A period with no working days gives a flat trend instead of a division by zero.
				if (diasUteis == 0) {
					vlrTendencia = BigDecimal.ZERO;
				} else {
					// Average margin per working day of the requested period. For example, 1000
					// over 10 working days is 100 per day.
					vlrTendencia = vlrMargemContribuicao.divide(BigDecimal.valueOf(diasUteis), mathCtx);
				}

				while (dtCurrent.getTime().compareTo(dataBD.getTime()) <= 0) {

					strData = sdfddMM.format(dtCurrent.getTime());

					// The trend only grows on working days. With 100 per day and three working
					// days left, the last row shows 1300.
					if (FeriadoUtil.isDiaUtil(dtCurrent, empresaVO.asBigDecimal("CODCID"))) {
						somaTendencia = somaTendencia.add(vlrTendencia);
					}

					// Future days have a null margin slot, so only the trend value is plotted for
					// them.
					mapPontoEquilibrio.put(strData, new Object[]
					{ strData, vlrGastoFixo, null, somaTendencia });

					dtCurrent.add(Calendar.DAY_OF_MONTH, 1);
				}
			}
		} finally {
			NativeSql.releaseResources(sql);
		}
		return mapPontoEquilibrio.values();
	}
	/**
	 * Callers must pass non-null filters, because their methods are called without a null check.
	 * The bounds are bound as given, without widening to whole days.
	 */
	private static void prepareQueryPontoEquilibrioConsolidado(Timestamp periodoInicial, Timestamp periodoFinal,
			FiltersGOL filtersGOL, NativeSql sql, GerenteOnLineConfig config) throws Exception {

		sql.appendSql(
				" SELECT SUM(PARTCUSTOFIXO) PARTCUSTOFIXO, SUM(MARGEMCONTRIB) MARGEMCONTRIB, SUM(VALORVENDA) VALORVENDA, onlydate(TGFMGC.REFERENCIA) DATA /* ${campos} */");
		sql.appendSql(" FROM TGFMGC /* ${tabelas} */ ");
		sql.appendSql(" WHERE 1 = 1 /* ${where} */ ");

		// The consolidated flag is set before joins and conditions are added, so the filters build
		// against TGFMGC.
		filtersGOL.setUsaTabelaConsolidada(true);
		filtersGOL.addJoins(sql);
		filtersGOL.addWhere(sql);
		filtersGOL.addFiltroConfiguracaoConsolidacao(sql);

		sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" >= :DT.INI");
		sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" <= :DT.FIN");

		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFMGC", config.getUserID());

		sql.appendSql(" GROUP BY onlydate(TGFMGC.REFERENCIA) ");
		sql.appendSql(" ORDER BY onlydate(TGFMGC.REFERENCIA) ");
		sql.setNamedParameter("DT.INI", periodoInicial);
		sql.setNamedParameter("DT.FIN", periodoFinal);
	}

	/**
	 * Builds the live query over released invoices. It groups by whichever header date field the
	 * com.gol.data.venda parameter selects.
	 */
	private static void prepareQueryPontoEquilibrioOnline(Timestamp periodoInicial, Timestamp periodoFinal,
			FiltersGOL filtersGOL, NativeSql sql, MargemContribuicaoHelper margemHelper, GerenteOnLineConfig config)
			throws Exception {
		// This parameter is used as an index into TipoData.values(), so it must be a valid
		// ordinal.
		int valueParamTipoDataVenda = ((BigDecimal)MGECoreParameter.getParameter("com.gol.data.venda")).intValue();
		BigDecimal paramTemComissao = (BigDecimal)MGECoreParameter.getParameter("com.gol.tem.comissao");
		boolean paramTemCusVarTit = (Boolean)MGECoreParameter.getParameter("com.tem.custo.var.tit");
		String strCampoDataVenda = "onlyDate("
				+ GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParamTipoDataVenda])
				+ ")";

		sql.appendSql(" SELECT ").appendSql(strCampoDataVenda).appendSql(" AS DATA, ");
		sql.appendSql(margemHelper.buildCustoFixo()).appendSql(", ");
		sql.appendSql(margemHelper.buildMargem(true));
		sql.appendSql(", ").appendSql(margemHelper.buildVenda());
		sql.appendSql(" FROM TGFCAB ");

		//Filtros Comissao
		if (paramTemComissao.intValue() > 0 && MGECoreParameter.getParameterAsBoolean("com.comissao.multipla")) {
			sql.appendSql(MargemContribuicaoHelper.getLeftJoinComissaoMultipla());
		}
		//Filtro Custo Variavel
		if (paramTemCusVarTit) {
			sql.appendSql(MargemContribuicaoHelper.getCusVarTit());
		}

		String nomeCampoData = GerenteOnLineHelper.TIPO_DATA_QUERY
				.get(GerenteOnLineHelper.TipoData.values()[valueParamTipoDataVenda]);
		sql.appendSql(" , TGFITE ITE ");
		// The tax left join is added only for dialect 1. The selected date column is passed
		// without its TGFCAB. prefix.
		if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
			sql.appendSql(MargemContribuicaoHelper
					.getLeftJoinImpostos(nomeCampoData.replace("TGFCAB.", ""), true, true));
		}
		sql.appendSql(" , TGFTPV ");
		sql.appendSql(" , TGFTOP ");
		margemHelper.getFromCustoVariavel(sql);
		sql.appendSql(" , VGFCAB VCA ");
		sql.appendSql(" , TGFEMP EMP ");
		sql.appendSql(" , TGFCGM CGM ");
		sql.appendSql(" , TGFVEN ");
		sql.appendSql(" , TGFPRO ");

		sql.appendSql("/* ${tabelas} */");
		sql.appendSql(" WHERE TGFCAB.STATUSNOTA = 'L' ");
		sql.appendSql("   AND TGFCAB.NUNOTA = ITE.NUNOTA ");
		sql.appendSql("   AND TGFCAB.NUNOTA = VCA.NUNOTA ");
		sql.appendSql("   AND TGFCAB.CODEMP = EMP.CODEMP ");
		sql.appendSql("   AND ITE.USOPROD <> 'D' ");
		sql.appendSql("   AND ITE.SEQUENCIA > 0 ");
		sql.appendSql("   AND TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER ");
		sql.appendSql("   AND TGFCAB.DHTIPOPER = TGFTOP.DHALTER ");
		sql.appendSql("   AND TGFTOP.GOLSINAL = -1 ");
		sql.appendSql("   AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA ");
		sql.appendSql("   AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER ");
		sql.appendSql("   AND TGFCAB.CODVEND = TGFVEN.CODVEND ");
		sql.appendSql("   AND CGM.CODEMP = EMP.CODEMP ");
		// Pairs each company with the cost-reference row that the database function returns for
		// the negotiation date.
		sql.appendSql("   AND CGM.DTREF = ${user.name}.Snk_Get_DTREFCustoGOL(EMP.CODEMP, TGFCAB.DTNEG) ");
		// Without filters, no state, partner or user filter conditions are added.
		if (filtersGOL != null) {
			filtersGOL.addJoinEstado(sql);
			filtersGOL.addJoinParceiro(sql);
			filtersGOL.addWhere(sql, false);
		}
		margemHelper.getWhereCustoVariavel(sql);
		sql.appendSql("   AND ITE.CODPROD = TGFPRO.CODPROD ");
		sql.appendSql("   /* INICIO CERTIFICACAO TGFCAB=TGFCAB */ ");
		sql.appendSql("   /* FIM CERTIFICACAO */ ");
		String strDtVenda = GerenteOnLineHelper.TIPO_DATA_QUERY
				.get(GerenteOnLineHelper.TipoData.values()[valueParamTipoDataVenda]);
		sql.appendSql("   AND ").appendSql(strDtVenda).appendSql(" >= :DT.INI");
		sql.appendSql("   AND ").appendSql(strDtVenda).appendSql(" <= :DT.FIN");

		// Must come after the FROM list, because the subquery refers to the ITE and TGFCAB
		// aliases.
		adicionaExistsProdutoComCusto(sql);

		// Maps entity names to the table aliases used in this query, so the user's saved sales and
		// product filters resolve to these aliases.
		Map<String, String> manualAlias = new HashMap<String, String>();

		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("ItemNota", "ITE");
		manualAlias.put("Custo", "CUS");
		manualAlias.put("TipoNegociacao", "TGFTPV");
		manualAlias.put("TipoOperacao", "TGFTOP");
		manualAlias.put("ViewCabecalhoNota", "VCA");
		manualAlias.put("EmpresaFinanceiro", "EMP");
		manualAlias.put("Vendedor", "TGFVEN");
		manualAlias.put("Produto", "TGFPRO");

		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());

		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql,
				config.loadFilter("_filtro.vendas", manualAlias));
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql,
				config.loadFilter("_filtro.produtos", manualAlias));

		sql.appendSql(" GROUP BY ").appendSql(strCampoDataVenda);
		sql.appendSql(" ORDER BY ").appendSql(strCampoDataVenda);
		// Widens the bounds to the start of the first day and the end of the last, so both end
		// dates count in full.
		sql.setNamedParameter("DT.INI", new Timestamp(TimeUtils.getDayStart(periodoInicial.getTime())));
		sql.setNamedParameter("DT.FIN", GerenteOnLineHelper.getDayEnd(periodoFinal));
		margemHelper.atualizarQuery(sql);
		margemHelper.arrumarQueryCustoPor(sql);
	}

	/**
	 * Keeps only items whose product has at least one cost record dated on or before the invoice's
	 * negotiation date.
	 */
	private static void adicionaExistsProdutoComCusto(NativeSql sql) {
		sql.appendSql(" AND EXISTS (");
		sql.appendSql("    SELECT 1 FROM TGFCUS CUS");
		sql.appendSql("             WHERE CUS.CODPROD = ITE.CODPROD ");
		sql.appendSql("              AND CUS.DTATUAL <= TGFCAB.DTNEG) ");
	}

	/**
	 * Compares the year and month of the given date with those of the current system clock.
	 */
	private static boolean pertenceAoMesAnoCorrente(Timestamp dt) {
		Calendar calCurrent = new GregorianCalendar();
		calCurrent.setTimeInMillis(System.currentTimeMillis());
		Calendar calDt = new GregorianCalendar();
		calDt.setTimeInMillis(dt.getTime());
		return calCurrent.get(Calendar.YEAR) == calDt.get(Calendar.YEAR)
				&& calCurrent.get(Calendar.MONTH) == calDt.get(Calendar.MONTH)
				&& calDt.get(Calendar.DAY_OF_MONTH) <= calDt.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

}
