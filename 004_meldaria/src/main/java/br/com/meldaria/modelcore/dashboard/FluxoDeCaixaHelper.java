/*
 * Builds cash-flow chart data for a dashboard from per-user filter settings and SQL loaded from
 * resource files beside this class. getCashFlowParameters flattens stored XML configuration into a
 * map of comma-separated code lists, which are parsed as numbers by listaDeCodigos and spliced
 * into IN filters for company, nature, bank account and cost center. Both chart builders follow
 * the same path: open a session, take today as the start and today plus a period as the end, run
 * the main query, and accumulate each row's balance change into a running expected balance on
 * DataProvider points. They then attach Serie metadata and, when the solution parameter is on, set
 * negative-balance or overdue-expense alerts.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.evo.smartcard.SmartCardsHelper;
import br.com.meldaria.modelcore.helper.UIComponentHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Esta classe possui métodos úteis para criar o gráfico e executar SQL
 */
public class FluxoDeCaixaHelper {
	/**
	 * Threshold for the negative-balance alert, inclusive: a running balance of -1000.0 or -1500.0
	 * triggers it, but -999.99 does not.
	 */
	private static final double MIN_SALDO_NEGATIVO = -1000.0;
	/**
	 * Threshold for the overdue-expense alert, inclusive: an overdue total of 1000.0 triggers it,
	 * but 999.99 does not.
	 */
	private static final double MAX_DESPESAS_ATRASO = 1000.0;
	/**
	 * Number of days added to the current time to get the chart end date when the card config
	 * gives no period.
	 */
	public static final int DAYS_INTERVAL = 15; // Periodo inicial selecionado
	
	/**
	 * Verifica chave de configuração do "Mostrar soluções de Fluxo de caixa"
	 */
	public static boolean shouldShowSolutionCashFlow() throws Exception {
		// The cast unboxes the parameter value, so a null value throws NullPointerException and a
		// non-Boolean value throws ClassCastException.
		return (boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.mostrar.solucao.fluxoDeCaixa");
	}
	
	/**
	 * Retorna somatório do valor das despesas em atraso
	 */
	private static Double getDespesasAtraso(JdbcWrapper jdbc, Map<String, String> cashFlowConfig) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		double despesasAtraso = 0;

		// Optional filters are appended to the end of the loaded SQL text, so the resource query
		// must end where extra AND conditions can follow.
		query.loadSql(FluxoDeCaixaHelper.class, "FluxoDeCaixaHelper_queDespesasAtraso.sql");
		
        // Each filter is skipped when its value is null or empty; an EMPRESA value of "1, 2"
        // appends "AND FIN.CODEMP IN (1,2)".
        if (StringUtils.isNotEmpty(cashFlowConfig.get("EMPRESA"))) {
            query.appendSql("    AND FIN.CODEMP IN (" + listaDeCodigos(cashFlowConfig.get("EMPRESA")) + ")");
        }
        if (StringUtils.isNotEmpty(cashFlowConfig.get("NATUREZA"))) {
            query.appendSql("    AND FIN.CODNAT IN (" + listaDeCodigos(cashFlowConfig.get("NATUREZA")) + ")");
        }
        if (StringUtils.isNotEmpty(cashFlowConfig.get("CODCTABCOINT"))) {
            query.appendSql("    AND nullValue(CTA.CODCTABCOINT,0) IN (" + listaDeCodigos(cashFlowConfig.get("CODCTABCOINT")) + ")");
        }
        if (StringUtils.isNotEmpty(cashFlowConfig.get("CODCENCUS"))) {
            query.appendSql("    AND FIN.CODCENCUS IN (" + listaDeCodigos(cashFlowConfig.get("CODCENCUS")) + ")");
        }

		// CTA_ATIVA is bound as the raw string from the config map and is null when the user has
		// no such setting.
		query.setNamedParameter("CTA_ATIVA", cashFlowConfig.get("CTA_ATIVA"));

		ResultSet resultadoDespesasAtraso = query.executeQuery();
		// Only the first column of the first row is read; no row leaves the total at 0, and an SQL
		// NULL also reads as 0 through getDouble.
		if (resultadoDespesasAtraso.next()) {
			despesasAtraso = resultadoDespesasAtraso.getDouble(1);
		}
		return despesasAtraso;
	}

	
	/**
	 * Entry point for a user: loads that user's filter map and delegates with no card config, so
	 * the default 15-day period applies.
	 */
	public static Chart getChartData(BigDecimal userID) throws Exception {
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			final Map<String, String> cashFlowConfig = getCashFlowParameters(userID);

			return getChartData(cashFlowConfig, null);

		} finally {
			// Runs even when loading parameters or delegating throws, closing the wrapper before
			// the session that was opened first.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	
	public static Chart getChartData(Map<String, String> cashFlowConfig,SmartCardsHelper.Config cardConfig) throws Exception {

		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			// The card period is parsed as whole days, so "30" puts the end date 30 days after
			// now; a non-numeric period throws NumberFormatException.
			int daysInterval = DAYS_INTERVAL;
			if (cardConfig != null && cardConfig.getPeriodo() != null) {
				daysInterval = Integer.parseInt(cardConfig.getPeriodo());
			}	
			
			// The end date is the current moment plus the interval, so it keeps the current time
			// of day.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_MONTH, daysInterval);
			
			Timestamp dtIni = new Timestamp(TimeUtils.getToday());
			Timestamp dtFin = new Timestamp(calendar.getTimeInMillis());

			final NativeSql queryPrincipal = new NativeSql(jdbc);
			queryPrincipal.loadSql(FluxoDeCaixaHelper.class, "FluxoDeCaixaHelper_quePrincipal.sql");

			queryPrincipal.setNamedParameter("DATA_INI", dtIni);
			queryPrincipal.setNamedParameter("DATA_FIM", dtFin);
			queryPrincipal.setNamedParameter("CTA_ATIVA", cashFlowConfig.get("CTA_ATIVA"));

			// Filters are gathered into one string that replaces the FILTRO_PERSONALIZADO marker;
			// with no filters set, the marker is left untouched.
			final StringBuilder wherePersonalizado = new StringBuilder();
			if (StringUtils.isNotEmpty(cashFlowConfig.get("CODCTABCOINT"))) {
				wherePersonalizado.append("    AND nullValue(FIN.CODCTABCOINT,0) IN (" + listaDeCodigos(cashFlowConfig.get("CODCTABCOINT")) + ")");
			}
			if (StringUtils.isNotEmpty(cashFlowConfig.get("CODCENCUS"))) {
				wherePersonalizado.append("    AND FIN.CODCENCUS IN (" + listaDeCodigos(cashFlowConfig.get("CODCENCUS")) + ")");
			}
			if (StringUtils.isNotEmpty(cashFlowConfig.get("EMPRESA"))) {
				wherePersonalizado.append("    AND FIN.CODEMP IN (" + listaDeCodigos(cashFlowConfig.get("EMPRESA")) + ")");
			}
			if (StringUtils.isNotEmpty(cashFlowConfig.get("NATUREZA"))) {
				wherePersonalizado.append("    AND FIN.CODNAT IN (" + listaDeCodigos(cashFlowConfig.get("NATUREZA")) + ")");
			}
			if (wherePersonalizado.length() > 0) {
				queryPrincipal.replaceSQLComment("FILTRO_PERSONALIZADO", wherePersonalizado.toString());
			}
			// Only the exact value "S" selects the float variant; null or any other value takes
			// the else branch. Each branch handles the CONSIDERA_FLOAT and NOT_CONSID_FLOAT
			// markers in opposite ways, so only one variant stays in the query.
			if ("S".equals(cashFlowConfig.get("CONSIDERAR_FLOAT"))) {
				queryPrincipal.removeSQLComment("CONSIDERA_FLOAT");
				queryPrincipal.removeSQLBlock("NOT_CONSID_FLOAT");
			} else {
				queryPrincipal.removeSQLComment("NOT_CONSID_FLOAT");
				queryPrincipal.removeSQLBlock("CONSIDERA_FLOAT");
			}

			double saldoEsperado = 0;
			boolean hasSaldoNegativo = false;
			// Read once per chart; it gates both the negative-balance check in the loop and the
			// overdue-expense query after it.
			boolean shouldSuggestionChashFlow = shouldShowSolutionCashFlow();

			// The opening balance is added only when CLASSIFICACAO is empty or contains "G"; with
			// "A,B" the curve starts at 0 and shows movement only.
			if (StringUtils.isEmpty(cashFlowConfig.get("CLASSIFICACAO")) || cashFlowConfig.get("CLASSIFICACAO").contains("G")) {
				double saldoInicial = FluxoDeCaixaHelper.getSaldoByDate(jdbc, dtIni, cashFlowConfig).doubleValue();
				saldoEsperado += saldoInicial;
			}

			final ResultSet resultadoPrincipal = queryPrincipal.executeQuery();
			final Chart chart = new Chart();

			// Each point's expected balance is the opening balance plus every column-8 value up to
			// that row. With an opening of 500 and row values -800 then -900, the points are -300
			// and -1200, and the second point trips the alert.
			while (resultadoPrincipal.next()) {
				final DataProvider dataProvider = new DataProvider();
				dataProvider.setDatetime(resultadoPrincipal.getTimestamp(1).getTime());
				dataProvider.setRecebido(resultadoPrincipal.getDouble(2));
				dataProvider.setaReceber(resultadoPrincipal.getDouble(3));
				dataProvider.setPago(resultadoPrincipal.getDouble(4));
				dataProvider.setaPagar(resultadoPrincipal.getDouble(5));
				dataProvider.setRecebimento(resultadoPrincipal.getDouble(6));
				dataProvider.setPagamento(resultadoPrincipal.getDouble(7));
				saldoEsperado += resultadoPrincipal.getDouble(8);
				
				// Verifica saldo negativo
				if (shouldSuggestionChashFlow && !hasSaldoNegativo && isOverSaldoNegativo(saldoEsperado)) {
					hasSaldoNegativo = true;
				}

				dataProvider.setSaldoEsperado(saldoEsperado);
				chart.addDataProvider(dataProvider);
			}

			// Each field string names the DataProvider property that series plots; the first two
			// series are columns and the expected balance is a spline.
			final List<Serie> series = new ArrayList<Serie>();
			final Serie serieRecebimentos = new Serie(TipoDeSerie.COLUMN.getName(), "Recebimentos", "recebimento", "#13aa45", true);
			series.add(serieRecebimentos);
			final Serie seriePagamentos = new Serie(TipoDeSerie.COLUMN.getName(), "Pagamentos", "pagamento", "#f5454e", true);
			series.add(seriePagamentos);
			final Serie serieSaldoEsperado = new Serie(TipoDeSerie.SPLINE.getName(), "Saldo esperado", "saldoEsperado", "#ffc500", true);
			series.add(serieSaldoEsperado);

			chart.addMetadata("xAxis", "datetime");
			chart.addMetadata("series", series);
			// A new formatter is made on every call, so no instance is shared between threads;
			// dates come out as day/month/four-digit year.
			SimpleDateFormat dtFmt = new SimpleDateFormat("dd/MM/yyyy");

			chart.setDataIni(dtFmt.format(dtIni));
			chart.setDataFim(dtFmt.format(dtFin));
			// Set to "N" whatever CTA_ATIVA holds in the config.
			chart.setContaAtiva("N");
			
			// The overdue-expense query runs only when suggestions are enabled, so with the
			// parameter off neither alert is ever set.
			if (shouldSuggestionChashFlow) {
				Boolean hasDespesaAtraso = verifyDespesasAtraso(jdbc, cashFlowConfig);
				
				if (hasSaldoNegativo) {
					// Ativa alerta de saldo negativo
					chart.setSaldoNegativo(true);
				}
				if (hasDespesaAtraso) {
					// Ativa alerta de despesas em atraso
					chart.setDespesasAtrasadas(true);
				}
			}

			return chart;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Card variant of getChartData. It computes three balances first and binds them into the card
	 * SQL. It fills $...$ placeholders with IN clauses built by SQLUtils and substitutes
	 * classification and float markers. It adds a per-row opening-balance column series. Its
	 * running sum starts at 0 and uses column 10.
	 */
	public static Chart getChartDataCard(Map<String, String> cashFlowConfig,SmartCardsHelper.Config cardConfig) throws Exception {
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			int daysInterval = DAYS_INTERVAL;
			if (cardConfig != null && cardConfig.getPeriodo() != null) {
				daysInterval = Integer.parseInt(cardConfig.getPeriodo());
			}	
			
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_MONTH, daysInterval);
			
			final Timestamp dtIni = new Timestamp(TimeUtils.getToday());
			final Timestamp dtFin = new Timestamp(calendar.getTimeInMillis());

			final NativeSql queryPrincipal = new NativeSql(jdbc);

			// The three balance queries run before the main query is loaded, and their Double
			// results are unboxed into primitives.
			double saldoDia = FluxoDeCaixaHelper.getSaldoByDate(jdbc, dtIni, cashFlowConfig);
			double saldoInicial = FluxoDeCaixaHelper.getSaldoInicial(jdbc, dtIni, cashFlowConfig);
			double saldoFuturo = FluxoDeCaixaHelper.getSaldoFuturo(jdbc, dtIni, cashFlowConfig);

			queryPrincipal.loadSql(FluxoDeCaixaHelper.class, "FluxoDeCaixaHelper_quePrincipalCard.sql");

			queryPrincipal.setNamedParameter("DATA_INI", dtIni);
			// The end date is bound as DATA_FIN here, unlike DATA_FIM in the main chart query, to
			// match the card SQL resource.
			queryPrincipal.setNamedParameter("DATA_FIN", dtFin);
			queryPrincipal.setNamedParameter("CTA_ATIVA", cashFlowConfig.get("CTA_ATIVA"));
			
			// For each set filter, the $column$ placeholder is replaced by an IN clause and its
			// named comment is removed; the two steps belong together.
			if (!StringUtils.isEmpty(cashFlowConfig.get("CODCTABCOINT"))) {
				queryPrincipal.replaceSQLComment("$nullValue(CTA.CODCTABCOINT,0)$",SQLUtils.buildINClauseByValues("nullValue(CTA.CODCTABCOINT,0)", listaDeCodigos(cashFlowConfig.get("CODCTABCOINT"))));
				queryPrincipal.removeSQLComment("CommentCodTabCoint");
			}
			if (!StringUtils.isEmpty(cashFlowConfig.get("CODCENCUS"))) {
				queryPrincipal.replaceSQLComment("$FIN.CODCENCUS$",SQLUtils.buildINClauseByValues("FIN.CODCENCUS", listaDeCodigos(cashFlowConfig.get("CODCENCUS"))));
				queryPrincipal.removeSQLComment("CommentCodCenus");
			}
			if (!StringUtils.isEmpty(cashFlowConfig.get("EMPRESA"))) {
				queryPrincipal.replaceSQLComment("$FIN.CODEMP$",SQLUtils.buildINClauseByValues("FIN.CODEMP", listaDeCodigos(cashFlowConfig.get("EMPRESA"))));
				queryPrincipal.removeSQLComment("CommentCodEmp");
			}
			if (!StringUtils.isEmpty(cashFlowConfig.get("NATUREZA"))) {
				queryPrincipal.replaceSQLComment("$FIN.CODNAT$",SQLUtils.buildINClauseByValues("FIN.CODNAT", listaDeCodigos(cashFlowConfig.get("NATUREZA"))));
				queryPrincipal.removeSQLComment("CommentCodNat");
			}
			
			// A missing classification defaults to "'G'" and is written into the caller's map, so
			// later uses of that same map, including the overdue-expense query, see it.
			if(StringUtils.isEmpty(cashFlowConfig.get("CLASSIFICACAO"))){
				cashFlowConfig.put("CLASSIFICACAO","'G'");
			}
			
			// Each classification letter placeholder (G, A to F, H) gets an IN clause built for
			// that letter from the configured classification list.
			queryPrincipal.replaceSQLComment("$G$",SQLUtils.buildINClauseByValues("'G'", cashFlowConfig.get("CLASSIFICACAO")));
			queryPrincipal.replaceSQLComment("$A$",SQLUtils.buildINClauseByValues("'A'", cashFlowConfig.get("CLASSIFICACAO")));
			queryPrincipal.replaceSQLComment("$B$",SQLUtils.buildINClauseByValues("'B'", cashFlowConfig.get("CLASSIFICACAO")));
			queryPrincipal.replaceSQLComment("$C$",SQLUtils.buildINClauseByValues("'C'", cashFlowConfig.get("CLASSIFICACAO")));
			queryPrincipal.replaceSQLComment("$D$",SQLUtils.buildINClauseByValues("'D'", cashFlowConfig.get("CLASSIFICACAO")));
			queryPrincipal.replaceSQLComment("$E$",SQLUtils.buildINClauseByValues("'E'", cashFlowConfig.get("CLASSIFICACAO")));
			queryPrincipal.replaceSQLComment("$F$",SQLUtils.buildINClauseByValues("'F'", cashFlowConfig.get("CLASSIFICACAO")));
			queryPrincipal.replaceSQLComment("$H$",SQLUtils.buildINClauseByValues("'H'", cashFlowConfig.get("CLASSIFICACAO")));
			
			// Unlike the main chart, here only the exact value "N" turns float off; null or any
			// other value yields 'S'.
			if("N".equals(cashFlowConfig.get("CONSIDERAR_FLOAT"))){
				queryPrincipal.replaceSQLComment("$CONSIDERAR_FLOAT$","'N'");			
			}else{
				queryPrincipal.replaceSQLComment("$CONSIDERAR_FLOAT$","'S'");
			}
			
			// Only an empty setting is substituted, with 'N'; when a value is configured, this
			// marker is not replaced here.
			if(StringUtils.isEmpty(cashFlowConfig.get("CONSIDERAR_LIQUIDOS"))){
				queryPrincipal.replaceSQLComment("$CONSIDERAR_LIQUIDOS$","'N'");
			}

			queryPrincipal.setNamedParameter("SALDO_INI", saldoInicial);
			queryPrincipal.setNamedParameter("SALDO_DIA", saldoDia);
			queryPrincipal.setNamedParameter("SALDO_FUT", saldoFuturo);

			double saldoEsperado = 0;
			boolean hasSaldoNegativo = false;
			boolean shouldSuggestionChashFlow = shouldShowSolutionCashFlow();
			
			final ResultSet resultadoPrincipal = queryPrincipal.executeQuery();
			final Chart chart = new Chart();

			while (resultadoPrincipal.next()) {
				final DataProvider dataProvider = new DataProvider();
				dataProvider.setDatetime(resultadoPrincipal.getTimestamp(1).getTime());
				dataProvider.setRecebido(resultadoPrincipal.getDouble(2));
				dataProvider.setaReceber(resultadoPrincipal.getDouble(3));
				dataProvider.setPago(resultadoPrincipal.getDouble(4));
				dataProvider.setaPagar(resultadoPrincipal.getDouble(5));
				dataProvider.setRecebimento(resultadoPrincipal.getDouble(6));
				dataProvider.setPagamento(resultadoPrincipal.getDouble(7));
				// Column 9 is the per-row opening balance and column 10 is the balance change
				// summed into the running total; column 8 is not read in this variant.
				dataProvider.setSaldoInicial(resultadoPrincipal.getDouble(9));
				saldoEsperado += resultadoPrincipal.getDouble(10);
				
				// Verifica saldo negativo
				if (shouldSuggestionChashFlow && !hasSaldoNegativo && isOverSaldoNegativo(saldoEsperado)) {
					hasSaldoNegativo = true;
				}

				dataProvider.setSaldoEsperado(saldoEsperado);
				chart.addDataProvider(dataProvider);
			}

			final List<Serie> series = new ArrayList<Serie>();
			final Serie serieRecebimentos = new Serie(TipoDeSerie.COLUMN.getName(), "Recebimentos", "recebimento", "#13aa45", true);
			series.add(serieRecebimentos);
			final Serie seriePagamentos = new Serie(TipoDeSerie.COLUMN.getName(), "Pagamentos", "pagamento", "#f5454e", true);
			series.add(seriePagamentos);
			final Serie serieSaldoInicial = new Serie(TipoDeSerie.COLUMN.getName(), "Saldo Inicial", "saldoInicial", "#398ad6", true);
			series.add(serieSaldoInicial);
			final Serie serieSaldoEsperado = new Serie(TipoDeSerie.SPLINE.getName(), "Saldo esperado", "saldoEsperado","#ffc500", true);
			series.add(serieSaldoEsperado);

			chart.addMetadata("xAxis", "datetime");
			chart.addMetadata("series", series);
			SimpleDateFormat dtFmt = new SimpleDateFormat("dd/MM/yyyy");

			chart.setDataIni(dtFmt.format(dtIni));
			chart.setDataFim(dtFmt.format(dtFin));
			chart.setContaAtiva("N");
			
			if (shouldSuggestionChashFlow) {
				Boolean hasDespesaAtraso = verifyDespesasAtraso(jdbc, cashFlowConfig);
				
				if (hasSaldoNegativo) {
					// Ativa alerta de saldo negativo
					chart.setSaldoNegativo(true);
				}
				if (hasDespesaAtraso) {
					// Ativa alerta de despesas em atraso
					chart.setDespesasAtrasadas(true);
				}
			}

			return chart;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Verificar se possui alguma conta a pagar (FIN) atrasada
	 */
	private static boolean verifyDespesasAtraso(JdbcWrapper jdbc, Map<String, String> cashFlowConfig) throws Exception {
		// Busca somatório do valor das despesas em atraso
		double despesasAtraso = getDespesasAtraso(jdbc, cashFlowConfig);
		// True when the overdue total reaches MAX_DESPESAS_ATRASO.
		return isOverDespesaAtraso(despesasAtraso);
	}
	

	/**
	 * Verifica saldo negativo em pontos no gráfico
	 */
	private static boolean isOverSaldoNegativo(double saldo) {
		// Inclusive comparison against the negative limit.
		if (saldo <= MIN_SALDO_NEGATIVO) {
			return true;
		}
		return false;
	}
	
	private static boolean isOverDespesaAtraso(double valorDespesa) {
		// Inclusive comparison against the overdue limit.
		if (valorDespesa >= MAX_DESPESAS_ATRASO) {
			return true;
		}
		return false;
	}

	/**
	 * Only the bank-account filter applies to this balance; company, nature and cost-center
	 * settings are ignored. No row returns 0.0.
	 */
	private static Double getSaldoByDate(JdbcWrapper jdbc, Timestamp date, Map<String, String> cashFlowConfig) throws Exception {
		final NativeSql query = new NativeSql(jdbc);
		query.loadSql(FluxoDeCaixaHelper.class, "FluxoDeCaixaHelper_queSaldoDia.sql");
		if(StringUtils.getEmptyAsNull(cashFlowConfig.get("CODCTABCOINT")) != null){
			// Unlike the account filters elsewhere, this one compares T1.CODCTABCOINT directly,
			// without nullValue.
			query.replaceSQLComment("LISTA_CONTAS", "    AND T1.CODCTABCOINT IN (" + listaDeCodigos(cashFlowConfig.get("CODCTABCOINT")) + ")");
		}
		
		query.setNamedParameter("DATA", date);
		query.setNamedParameter("CTA_ATIVA", cashFlowConfig.get("CTA_ATIVA"));
		ResultSet resultadoSaldo = query.executeQuery();
		if (resultadoSaldo.next()) {
			return resultadoSaldo.getDouble(1);
		}
		return 0.0;
	}
	
	/**
	 * The resource name is spelled "FluxodeCaixaHelper" with a lowercase d, so it must match the
	 * resource file name exactly. Only the bank-account filter is applied.
	 */
	private static Double getSaldoInicial(JdbcWrapper jdbc, Timestamp date, Map<String, String> cashFlowConfig) throws Exception {
		final NativeSql query = new NativeSql(jdbc);
		query.loadSql(FluxoDeCaixaHelper.class, "FluxodeCaixaHelper_queSaldoInicial.sql");
		query.setNamedParameter("DATA_INI", date);
		query.setNamedParameter("CTA_ATIVA", cashFlowConfig.get("CTA_ATIVA"));
		
		if (!StringUtils.isEmpty(cashFlowConfig.get("CODCTABCOINT"))) {
			query.replaceSQLComment("$T1.CODCTABCOINT$",SQLUtils.buildINClauseByValues("T1.CODCTABCOINT", listaDeCodigos(cashFlowConfig.get("CODCTABCOINT"))));
			query.removeSQLComment("Comment");
		}
		ResultSet resultadoSaldo = query.executeQuery();
		if (resultadoSaldo.next()) {
			return resultadoSaldo.getDouble(1);
		}
		return 0.0;
	}
	
	/**
	 * Applies the bank-account and cost-center filters only; no row returns 0.0.
	 */
	private static Double getSaldoFuturo(JdbcWrapper jdbc, Timestamp date, Map<String, String> cashFlowConfig) throws Exception {
		final NativeSql query = new NativeSql(jdbc);
		query.loadSql(FluxoDeCaixaHelper.class, "FluxodeCaixaHelper_queSaldoFuturo.sql");
		query.setNamedParameter("DATA_INI", date);
		query.setNamedParameter("CTA_ATIVA", cashFlowConfig.get("CTA_ATIVA"));
		
		if (!StringUtils.isEmpty(cashFlowConfig.get("CODCTABCOINT"))) {
			query.replaceSQLComment("$nullValue(CTA.CODCTABCOINT,0)$",SQLUtils.buildINClauseByValues("nullValue(CTA.CODCTABCOINT,0)", listaDeCodigos(cashFlowConfig.get("CODCTABCOINT"))));
			query.removeSQLComment("CommentCodCTabCoint");
		}
		if (!StringUtils.isEmpty(cashFlowConfig.get("CODCENCUS"))) {
			query.replaceSQLComment("$FIN.CODCENCUS$",SQLUtils.buildINClauseByValues("FIN.CODCENCUS", listaDeCodigos(cashFlowConfig.get("CODCENCUS"))));
			query.removeSQLComment("CommentCodCenus");
		}
		ResultSet resultadoSaldo = query.executeQuery();
		if (resultadoSaldo.next()) {
			return resultadoSaldo.getDouble(1);
		}
		return 0.0;
	}
	
	
	/**
	 * Flattens every stored configuration element into a single map from each child's "id" to its
	 * value. When two elements carry the same id, the later entry wins, and HashMap iteration
	 * order leaves which one that is unspecified.
	 */
	public static Map<String, String> getCashFlowParameters(BigDecimal codUsu) throws Exception{
		final Map<String, String> configMultlist = new HashMap<String, String>();
		final Map<String, Element> configMultlistElem = getConfigMultlistCashFlow(codUsu);
		for (Map.Entry<String, Element> entry : configMultlistElem.entrySet()) {
			final Element configElem = entry.getValue();
			// Elements come back from getConfig and may be null; null ones are skipped.
			if (configElem != null) {
				final Iterator ite = configElem.getChildren().iterator();
				while (ite.hasNext()) {
					
					final Element param = (Element) ite.next();
					String paramValue = paramStringBuilder(param);

					configMultlist.put(param.getAttributeValue("id"), paramValue);
				}
			}
		}
		return configMultlist;
	}
	
	private static Map<String, Element> getConfigMultlistCashFlow(BigDecimal codUsu) throws Exception{
		NativeSql query = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
		query.appendSql("SELECT DISTINCT ");
		query.appendSql("    CHAVE ");
		query.appendSql("FROM ");
		query.appendSql("    TSICFG ");
		query.appendSql("WHERE ");
		// Matches rows for this user and global rows with CODUSU 0; DISTINCT keeps each key once
		// even when both exist.
		query.appendSql("    (CODUSU = :CODUSU OR CODUSU = 0)");
		query.appendSql("\t AND CHAVE LIKE 'br.com.meldaria.mgefin.nuDsb.FluxoCaixaprompt-values%' ");
		query.appendSql("\t AND TIPO = 'T' ");
		
		query.setNamedParameter("CODUSU", codUsu);
		ResultSet rset = query.executeQuery();
		Map<String, Element> configMultilist = new HashMap<String, Element>();
		UIComponentHelper helper = UIComponentHelper.getInstance();
		while(rset.next()) {
			String resourceID = rset.getString("CHAVE");
			// Strips the key prefix and its trailing dot so the remaining suffix becomes the map
			// key.
			String entityName = resourceID.replace("br.com.meldaria.mgefin.nuDsb.FluxoCaixaprompt-values.", "");
			configMultilist.put(entityName, helper.getConfig(resourceID, "T", codUsu));
		}
		return configMultilist;
	}
	
	/**
	 * Converte a lista de códigos separados por vírgula em uma lista de valores numéricos
	 */
	private static String listaDeCodigos(String valores) {
		// Each comma-separated code is trimmed and parsed, so " 3, 010,5.0" becomes "3,10,5.0". An
		// empty middle item, as in "1,,2", throws NumberFormatException, while trailing empties
		// are dropped by split, so "1,2," gives "1,2". A null input throws, which is why callers
		// check for emptiness first.
		StringBuilder lista = new StringBuilder();
		for (String valor : valores.split(",")) {
			lista.append((lista.length() > 0) ? "," : "");
			lista.append(new BigDecimal(valor.trim()).toPlainString());
		}
		return lista.toString();
	}
	
	private static String paramStringBuilder(Element param){
		String paramValue;
		StringBuilder strBuilder = new StringBuilder();
		// CTA_ATIVA and CONSIDERAR_FLOAT are single values read from the element's own text. Every
		// other parameter joins its children's text with commas, so two child codes 4 and 7 give
		// "4,7". A parameter without an id attribute throws NullPointerException.
		if(!param.getAttributeValue("id").equals("CTA_ATIVA") && !param.getAttributeValue("id").equals("CONSIDERAR_FLOAT")) {
			Iterator ite = param.getChildren().iterator();
			while (ite.hasNext()){
				Element element = (Element) ite.next();
				paramValue = XMLUtils.getContentAsString(element);
				strBuilder.append((strBuilder.length() > 0) ? "," : "");
				strBuilder.append(paramValue);
			}
			return strBuilder.toString();
		} else {
			paramValue = XMLUtils.getContentAsString(param);
			return paramValue;
		}
	}
	
	/**
	 * Classe com dados que serão carregados no gráfico
	 */
	public static class DataProvider {
		/**
		 * Fields are boxed and start as null. In the main chart saldoInicial is never set, while
		 * the card chart sets it from column 9.
		 */
		private Long datetime;
		private Double saldoEsperado;
		private Double recebimento;
		private Double pagamento;
		private Double recebido;
		private Double aReceber;
		private Double pago;
		private Double aPagar;
		private Double saldoInicial;

		public Double getSaldoEsperado() {
			return saldoEsperado;
		}

		public void setSaldoEsperado(Double saldoEsperado) {
			this.saldoEsperado = saldoEsperado;
		}

		public Double getRecebimento() {
			return recebimento;
		}

		public void setRecebimento(Double recebimento) {
			this.recebimento = recebimento;
		}

		public Double getPagamento() {
			return pagamento;
		}

		public void setPagamento(Double pagamento) {
			this.pagamento = pagamento;
		}

		public Double getRecebido() {
			return recebido;
		}

		public void setRecebido(Double recebido) {
			this.recebido = recebido;
		}

		public Double getaReceber() {
			return aReceber;
		}

		public void setaReceber(Double aReceber) {
			this.aReceber = aReceber;
		}

		public Double getPago() {
			return pago;
		}

		public void setPago(Double pago) {
			this.pago = pago;
		}

		public Double getaPagar() {
			return aPagar;
		}

		public void setaPagar(Double aPagar) {
			this.aPagar = aPagar;
		}

		public Double getSaldoInicial() {
			return saldoInicial;
		}

		public void setSaldoInicial(Double saldoInicial) {
			this.saldoInicial = saldoInicial;
		}

		public Long getDatetime() {
			return datetime;
		}

		public void setDatetime(Long datetime) {
			this.datetime = datetime;
		}

	}

	/**
	 * Classe com configurações das series/eixos do gráfico
	 */
	public static class Serie {
		/**
		 * Holds one series' chart type, display name, plotted DataProvider field, colour and
		 * visibility.
		 */
		private String type;
		private String name;
		private String field;
		private String color;
		private boolean visible;

		public Serie(String type, String name, String field, String color, boolean visible) {
			this.type = type;
			this.name = name;
			this.field = field;
			this.color = color;
			this.visible = visible;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getColor() {
			return color;
		}

		public void setColor(String color) {
			this.color = color;
		}

		public String getField() {
			return field;
		}

		public void setField(String field) {
			this.field = field;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isVisible() {
			return visible;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

	}

	/**
	 * Chart type names passed to Serie; getName returns the lowercase string, such as "column" for
	 * COLUMN.
	 */
	enum TipoDeSerie {
		COLUMN("column"), SPLINE("spline");

		private String name;

		TipoDeSerie(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

}
