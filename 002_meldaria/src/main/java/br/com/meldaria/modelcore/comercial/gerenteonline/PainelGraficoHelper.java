/*
 * Computes the operating-cycle figures of the manager dashboard: average stock period, average
 * purchase payment period, average sales receipt period and sales per day. The constructor reads
 * the cost and company parameters once into fields that every query builder then consults.
 * getDadosCicloOperacional first values today's stock at the configured cost column. It then walks
 * back month by month, subtracting each month's stock movement at cost, and averages the resulting
 * past stock values. That average is set against last month's sales, built by one of two query
 * builders chosen by configuration, and the payment, receipt and daily figures come from
 * GerenteOnLineHelper.
 */
package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Calcula os indicadores do ciclo operacional (PME, PMPC, PMRV e vendas por dia) do Painel Gráfico do Gerente OnLine
 */
public class PainelGraficoHelper {
	/**
	 * Maps cost-type codes 0 to 7 to a TGFCUS cost column. It is read only by buildQueryPmePorCmv
	 * with the code from config.getParamTipoCusto(); the inventory queries resolve their column
	 * through getTipoCusto instead.
	 */
	private final static Map<Integer, String> tipoCusto = new HashMap<Integer, String>();
	
	static {
		tipoCusto.put(0, "CUS.CUSREP");
		tipoCusto.put(1, "CUS.CUSGER");
		tipoCusto.put(2, "CUS.CUSVARIAVEL");
		tipoCusto.put(3, "CUS.CUSSEMICM");
		tipoCusto.put(4, "CUS.CUSMEDICM");
		tipoCusto.put(5, "CUS.ENTRADASEMICMS");
		tipoCusto.put(6, "CUS.ENTRADACOMICMS");
		tipoCusto.put(7, "CUS.CUSMED");
	}
	
	
	/**
	 * Shared by the PMPC, PMRV and sales-per-day divisions: 64 significant digits with half-up
	 * rounding, so the quotient is exact enough before intValue or doubleValue narrows it.
	 */
	private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private JdbcWrapper jdbc;
	private GerenteOnLineConfig config;
	/**
	 * Loaded once by inicializarParametros in the constructor and reused by every call, so a
	 * changed parameter only takes effect in a new helper.
	 */
	private BigDecimal paramTipoCustoInventario;
	/**
	 * Company list used in the CODEMP IN clauses; a single trailing comma is stripped on load, and
	 * a null value makes getDadosCicloOperacional throw.
	 */
	private String paramEmpresasInventario;
	/**
	 * Each of the three controla.custo flags adds a join from the stock or item row to TGFCUS on
	 * company, local or control, and enables the matching condition in the latest-cost subquery.
	 */
	private boolean paramCustoPorEmpresa;
	private boolean paramCustoLocal;
	private boolean paramCustoControle;
	/**
	 * When set, the sales-price PME query adds VLROUTROS to the note value.
	 */
	private boolean paramSomaOutros;
	/**
	 * When set, the sales-price query adds retained taxes and the CMV query uses VCA.INDITENSBRUTO
	 * instead of VCA.INDITENS.
	 */
	private boolean paramConsideraImpostoRetidoNota;
	
	/**
	 * Parameters are read here, so construction fails with the lookup's exception; the same jdbc
	 * wrapper is later handed to GerenteOnLineHelper.
	 */
	public PainelGraficoHelper(JdbcWrapper jdbc, GerenteOnLineConfig config) throws Exception {
		this.jdbc = jdbc;
		this.config = config;
		
		inicializarParametros();
	}
	
	/**
	 * Result holder; every field stays zero when no month of the stock walk had movement.
	 */
	public class DadosCicloOperacional {
		public int pme;
		public int pmpc;
		public int pmrv;
		public double vendasDia;
	}
	
	/**
	 * With no company, the two stock queries add no CODEMP restriction at all.
	 */
	public DadosCicloOperacional getDadosCicloOperacional(Timestamp dtRef) throws Exception {
		return getDadosCicloOperacional(dtRef, null);
	}
	
	public DadosCicloOperacional getDadosCicloOperacional(Timestamp dtRef, String empresa) throws Exception {
		// getTipoCusto covers codes 0 to 6; any other code yields null and the exception below.
		String tipoCusto = getTipoCusto(paramTipoCustoInventario.intValue());
		
		if(tipoCusto == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02087", new Exception("Valor inválido definido no parâmetro 'GOL-PRECCUSTO': " + paramTipoCustoInventario.intValue()));
			
		if(paramEmpresasInventario == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02088", new Exception("O parâmetro 'EMPINVGOL' não foi definido."));
		
		// Maps entity names used in the saved inventory filter to the aliases of the queries
		// below, so the compiled criteria can reference EST, CUS, PRO, CAB and ITE.
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("Estoque", "EST");
		manualAlias.put("Custo", "CUS");
		manualAlias.put("Produto", "PRO");
		manualAlias.put("CabecalhoNota", "CAB");
		manualAlias.put("ItemNota", "ITE");
		
		EntityDAO.CompiledCriteria filtroInventario = config.loadFilter("_filtroInventario", manualAlias); 
		
		// Identifica se será utilizado um filtro que obrigue a utilização da entidade produto... Se utilizar, é inserida
		// a junção com TGFPRO PRO.
		boolean filtrarProduto = (filtroInventario != null && filtroInventario.getFrom().contains("TGFPRO"));
		
		NativeSql sqlVendas = new NativeSql(jdbc);
		
		// First query: today's stock value, the sum over every nonzero stock row of the chosen
		// cost column times quantity. For each product it uses the cost row with the latest
		// DTATUAL not after the database date.
		sqlVendas.appendSql("SELECT SUM(").appendSql(tipoCusto).appendSql(" * EST.ESTOQUE) AS CUSTO");
		sqlVendas.appendSql(" FROM TGFEST EST");
		sqlVendas.appendSql(" , TGFCUS CUS");
		sqlVendas.appendSql(" WHERE EST.ESTOQUE <> 0");
		sqlVendas.appendSql(" AND EST.CODPROD = CUS.CODPROD");
		
		// With a company given, rows of the inventory companies or of that company count; the
		// parentheses keep the OR from escaping the other conditions.
		if(empresa != null) {
			sqlVendas.appendSql(" AND ("+ SQLUtils.buildINClauseByValues("EST.CODEMP", paramEmpresasInventario));
			sqlVendas.appendSql(" OR " + SQLUtils.buildINClauseByValues("EST.CODEMP", empresa) + ")");
		}
		
		if(paramCustoPorEmpresa)
			sqlVendas.appendSql(" AND EST.CODEMP = CUS.CODEMP");
		
		if(paramCustoLocal)
			sqlVendas.appendSql(" AND EST.CODLOCAL = CUS.CODLOCAL");
		
		if(paramCustoControle)
			sqlVendas.appendSql(" AND EST.CONTROLE = CUS.CONTROLE");
		
		sqlVendas.appendSql(" AND CUS.DTATUAL = (");
		sqlVendas.appendSql(" 						SELECT");
		sqlVendas.appendSql(" 							MAX(C2.DTATUAL)");
		sqlVendas.appendSql(" 						FROM TGFCUS C2");
		sqlVendas.appendSql(" 						WHERE");
		sqlVendas.appendSql(" 							C2.CODPROD = EST.CODPROD");
		sqlVendas.appendSql(" 							/*CUSTO_EMPRESA AND EST.CODEMP = C2.CODEMP CUSTO_EMPRESA*/");
		sqlVendas.appendSql(" 							/*CUSTO_CONTROLE AND EST.CONTROLE = C2.CONTROLE CUSTO_CONTROLE*/");
		sqlVendas.appendSql(" 							/*CUSTO_LOCAL AND EST.CODLOCAL = C2.CODLOCAL CUSTO_LOCAL*/");
		sqlVendas.appendSql(" 							AND C2.DTATUAL <= dbDate()"); 
		sqlVendas.appendSql(" 					)");
		
		// Must run after the subquery text is appended, since it acts on the CUSTO_ markers inside
		// it.
		arrumarQueryCusto(sqlVendas);
		
		// The PRO join is added only when the filter's FROM includes TGFPRO, so the alias is
		// present.
		if(filtrarProduto)
			sqlVendas.appendSql(" AND EST.CODPROD = PRO.CODPROD");
		
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sqlVendas, filtroInventario);
		
		// With dialect code 1, ${user.prefix} becomes the connection user name plus a dot;
		// otherwise it is removed. The session is opened here if needed, and the second query's
		// replacement relies on that.
		if (jdbc.getDialect() == 1) {
			if(jdbc.getConnection() == null) {
				jdbc.openSession();
			}
			
			StringUtils.replaceString("${user.prefix}", jdbc.getConnection().getMetaData().getUserName() + ".", sqlVendas.getSqlBuf(), true);
		} else {
			StringUtils.replaceString("${user.prefix}", "", sqlVendas.getSqlBuf(), true);
		}
		
		ResultSet rset = sqlVendas.executeQuery();

		double custoHoje = 0;
		// SUM yields one row; a null sum reads as zero, leaving the stock value at zero.
		if (rset.next()) {
			custoHoje = rset.getDouble(1);
		}
		
		// PME (Prazo médio de estoques)
		NativeSql sqlVendasEstoque = new NativeSql(jdbc);
		// The statement is rerun once per month with new parameters, so it is kept for reuse.
		sqlVendasEstoque.setReuseStatements(true);

		// Second query: value at cost of stock movements, cost times ATUALESTOQUE times QTDNEG,
		// for notes whose DTENTSAI, or DTNEG when absent, falls between DATINI and DATFIM.
		sqlVendasEstoque.appendSql("SELECT SUM(").appendSql(tipoCusto).appendSql(" * ITE.ATUALESTOQUE * ITE.QTDNEG) AS CUSTO");
		sqlVendasEstoque.appendSql(" FROM TGFCAB CAB");
		sqlVendasEstoque.appendSql(" , TGFTOP TPO");
		sqlVendasEstoque.appendSql(" , TGFITE ITE");
		sqlVendasEstoque.appendSql(" , TGFCUS CUS");
		sqlVendasEstoque.appendSql(" WHERE nullValue(CAB.DTENTSAI, CAB.DTNEG) BETWEEN :DATINI AND :DATFIM");
		
		if(empresa != null) {
			sqlVendasEstoque.appendSql(" AND ("+ SQLUtils.buildINClauseByValues("ITE.CODEMP", paramEmpresasInventario));
			sqlVendasEstoque.appendSql(" OR " + SQLUtils.buildINClauseByValues("ITE.CODEMP", empresa) + ")");
		}
		
		// Also bounds DTNEG from below by the start of the month before DATINI.
		sqlVendasEstoque.appendSql(" AND CAB.DTNEG > :DTNEG");
		sqlVendasEstoque.appendSql(" AND CAB.NUNOTA  = ITE.NUNOTA");
		sqlVendasEstoque.appendSql(" AND CAB.CODTIPOPER = TPO.CODTIPOPER");
		sqlVendasEstoque.appendSql(" AND CAB.DHTIPOPER = TPO.DHALTER");
		sqlVendasEstoque.appendSql(" AND ITE.RESERVA = 'N'");
		sqlVendasEstoque.appendSql(" AND ITE.ATUALESTOQUE <> 0");
		// Keeps every item except third-party items whose operation type updates third-party stock
		// but not third-party finance. That is the complement of the item set the sales-price
		// query adds up as TOTITENS.
		sqlVendasEstoque.appendSql(" AND (TPO.ATUALFINTERC <> 'N' OR");
		sqlVendasEstoque.appendSql("      TPO.ATUALESTTERC = 'N' OR");
		sqlVendasEstoque.appendSql("      ITE.TERCEIROS <> 'S')");
		sqlVendasEstoque.appendSql(" AND ITE.CODPROD = CUS.CODPROD");

		if(paramCustoPorEmpresa)
			sqlVendasEstoque.appendSql(" AND ITE.CODEMP = CUS.CODEMP");

		if(paramCustoLocal)
			sqlVendasEstoque.appendSql(" AND ITE.CODLOCALORIG = CUS.CODLOCAL");
		
		if(paramCustoControle)
			sqlVendasEstoque.appendSql(" AND ITE.CONTROLE = CUS.CONTROLE");
		
		sqlVendasEstoque.appendSql(" AND CUS.DTATUAL = (");
		sqlVendasEstoque.appendSql(" 						SELECT");
		sqlVendasEstoque.appendSql(" 							MAX(C2.DTATUAL)");
		sqlVendasEstoque.appendSql(" 						FROM TGFCUS C2");
		sqlVendasEstoque.appendSql(" 						WHERE");
		sqlVendasEstoque.appendSql(" 							C2.CODPROD = ITE.CODPROD");
		sqlVendasEstoque.appendSql(" 							/*CUSTO_EMPRESA AND ITE.CODEMP = C2.CODEMP CUSTO_EMPRESA*/");
		sqlVendasEstoque.appendSql(" 							/*CUSTO_CONTROLE AND ITE.CONTROLE = C2.CONTROLE CUSTO_CONTROLE*/");
		sqlVendasEstoque.appendSql(" 							/*CUSTO_LOCAL AND ITE.CODLOCALORIG = C2.CODLOCAL CUSTO_LOCAL*/");
		sqlVendasEstoque.appendSql(" 							AND C2.DTATUAL <= dbDate()");
		sqlVendasEstoque.appendSql(" 					)");
		
		arrumarQueryCusto(sqlVendasEstoque);
		
		if(filtrarProduto)
			sqlVendasEstoque.appendSql(" AND ITE.CODPROD = PRO.CODPROD");
		
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sqlVendasEstoque, filtroInventario);
		
		if (jdbc.getDialect() == 1) {
			StringUtils.replaceString("${user.prefix}", jdbc.getConnection().getMetaData().getUserName() + ".", sqlVendasEstoque.getSqlBuf(), true);
		} else {
			StringUtils.replaceString("${user.prefix}", "", sqlVendasEstoque.getSqlBuf(), true);
		}
		
		Timestamp dtIni = dtRef;
		int count = 0;
		double total = 0;
		// Months walked: the configured period plus the current month.
		int paramPerEstMedio = config.getParamPerEstMedio().intValue() + 1;
		double[] custo = new double[paramPerEstMedio];
		Timestamp dtInicio;
		Timestamp dtNeg;
		Calendar calendar = null;
		ResultSet rsetVendasEstoque = null;
		
		// Each pass moves one month back. For dtRef 15 March, pass 0 covers 1 March onward with
		// DTNEG after 1 February. Pass 1 covers 1 to 28/29 February with DTNEG after 1 January,
		// and so on.
		for (int i = 0; i < custo.length; i++) {
			dtInicio = new Timestamp(TimeUtils.getMonthStart(dtIni.getTime()));
			sqlVendasEstoque.setNamedParameter("DATINI", dtInicio);
			// The current month's window runs to a far-future date, so every movement from the
			// month start onward is undone, including those dated after dtRef.
			if (i == 0) {
				sqlVendasEstoque.setNamedParameter("DATFIM", TimeUtils.buildTimestamp("31/12/9999 23:59:59"));
			} else {
				sqlVendasEstoque.setNamedParameter("DATFIM", new Timestamp(TimeUtils.getMonthEnd(dtInicio.getTime())));
			}
			calendar = new GregorianCalendar();
			calendar.setTimeInMillis(dtInicio.getTime());
			// One day before the month start lands in the previous month; that date gives the
			// DTNEG floor and becomes dtIni for the next pass.
			calendar.add(Calendar.DATE, -1);
			dtNeg = new Timestamp(calendar.getTimeInMillis());
			sqlVendasEstoque.setNamedParameter("DTNEG", new Timestamp(TimeUtils.getMonthStart(dtNeg.getTime())));

			try {
				rsetVendasEstoque = sqlVendasEstoque.executeQuery();
				if (rsetVendasEstoque.next()) {
					double valorCusto = BigDecimalUtil.getValueOrZero(rsetVendasEstoque.getBigDecimal(1)).doubleValue();
					// Só acumula os meses em que houve movimentação de custo.
					if(valorCusto != 0) {
						// custoHoje becomes the stock value at the start of month i. For example,
						// today 1000 with +200 this month gives 800; then -100 the month before
						// gives 900; total 1700, count 2.
						custoHoje -= valorCusto;
						custo[i] = custoHoje;
						total += custoHoje;
						count++;
					}
				}
			} finally {
				// Closed each pass because the reused statement produces a new result set every
				// time.
				JdbcUtils.closeResultSet(rsetVendasEstoque);
			}

			dtIni = dtNeg;
		}
		
		DadosCicloOperacional dadosCicloOperacional = new DadosCicloOperacional();
		final String ID_FAT_VENDAS = "_filtro.vendas";
		
		// With no month of movement nothing more is computed and all fields stay zero.
		if (count != 0) {
			Map<String, String> manualAliasVendas = new HashMap<String, String>();
			manualAliasVendas.put("TGFCAB", "TGFCAB");
			manualAliasVendas.put("TGFTOP", "TGFTOP");
			manualAliasVendas.put("TGFTPV", "TGFTPV");
			
			EntityDAO.CompiledCriteria filtroVendas = config.loadFilter(ID_FAT_VENDAS, manualAliasVendas); 
			// The TGFTPV join is added only when the sales filter's FROM mentions that table.
			boolean filtrarTipoNegociacao = (filtroVendas != null && filtroVendas.getFrom() != null && filtroVendas.getFrom().contains("TGFTPV"));
			
			int paramDenominadorCalcPme = config.getParamDenominadorCalcPme().intValue();
			NativeSql sqlSomenteVendas = new NativeSql(jdbc);

			// Parameter value 1 values sales at cost; any other value uses the note price.
			if(paramDenominadorCalcPme == 1)
				sqlSomenteVendas.appendSql(buildQueryPmePorCmv(filtroVendas, filtrarTipoNegociacao));
			else
				sqlSomenteVendas.appendSql(buildQueryPmePorPrecoVenda(filtroVendas, filtrarTipoNegociacao));
			
			// Previous full month: for dtRef 15 March, 1 March minus one day gives the end of
			// February, and dataTelaI is 1 February.
			Timestamp dataTelaF = new Timestamp(TimeUtils.getMonthEnd(TimeUtils.add(TimeUtils.getMonthStart(dtRef.getTime()), -1, Calendar.DATE)));
			Timestamp dataTelaI = new Timestamp(TimeUtils.getMonthStart(dataTelaF.getTime()));
			
			sqlSomenteVendas.setNamedParameter("DataTelaI", dataTelaI);
			sqlSomenteVendas.setNamedParameter("DataTelaF", dataTelaF);
			
			ResultSet rsetSomenteVendas = sqlSomenteVendas.executeQuery();
			int pme = 0;
			
			if (rsetSomenteVendas.next()) {
				double vendas = BigDecimalUtil.getValueOrZero(rsetSomenteVendas.getBigDecimal(1)).doubleValue();
				// Average stock times 30 over the month's sales, rounded. For example, an average
				// of 850 with sales of 1275 gives 20; negative results are clamped to zero.
				pme = (int) Math.round(((total / count) * 30) / vendas);
				if (pme < 0) {
					pme = 0;
				}
			}
	        dadosCicloOperacional.pme = pme;

			GerenteOnLineHelper golHelper = new GerenteOnLineHelper(jdbc, config);
			
			// PMPC (Prazo médio de pagamento de compras)
			dataTelaI = new Timestamp(TimeUtils.getMonthStart(dtRef.getTime()));
			dataTelaF = new Timestamp(TimeUtils.getDayEnd(dtRef.getTime()));
		
			GerenteOnLineHelper.ResultadoPrazo prazoCompra = golHelper.getPrazos(GerenteOnLineHelper.COMPRA, dataTelaI, dataTelaF);
			GerenteOnLineHelper.ResultadoPrazo prazoVenda = golHelper.getPrazos(GerenteOnLineHelper.VENDA, dataTelaI, dataTelaF);

			GerenteOnLineHelper.Resultado compras = golHelper.getComprasPeriodo(dataTelaI, dataTelaF);
			GerenteOnLineHelper.Resultado vendas = golHelper.getVendas(dtRef);

			int pmpc = 0;
			// No purchases means no ratio, which also avoids dividing by zero.
			if (compras.totalMes == 0) {
				pmpc = 0;
			} else {
				// intValue truncates the quotient; for example, 45000 over 1500 gives 30.
				pmpc = BigDecimal.valueOf(prazoCompra.vlrTotal).divide(BigDecimal.valueOf(compras.totalMes), mathCtx).intValue();
			}
			dadosCicloOperacional.pmpc = pmpc;
			
			// PMRV (Prazo médio de recebimento de vendas)
			int pmrv = 0;
			// As with PMPC, zero monthly sales gives zero.
			if (vendas.totalMes == 0) {
				pmrv = 0;
			} else {
				pmrv = BigDecimal.valueOf(prazoVenda.vlrTotal).divide(BigDecimal.valueOf(vendas.totalMes), mathCtx).intValue();
			}
			dadosCicloOperacional.pmrv = pmrv;
			
			// Working days counted over the same month-to-date window.
			int diasUteis = FeriadoUtil.getDiasUteis(dataTelaI, dataTelaF);

			// When the helper reports nothing for the day, sales per day is the month total over
			// working days, for example 22000 over 11 days gives 2000. With zero working days, the
			// day's total is kept.
			if (vendas.totalDia == 0 && diasUteis != 0) {
				dadosCicloOperacional.vendasDia = BigDecimal.valueOf(vendas.totalMes).divide(BigDecimal.valueOf(diasUteis), mathCtx).doubleValue();
			} else {
				dadosCicloOperacional.vendasDia = vendas.totalDia;
			}
		}
		
		return dadosCicloOperacional;
	}
	
	/**
	 * Passes the marker name for each enabled cost flag to removeSQLComment. Those markers wrap
	 * the company, control and local conditions of the latest-cost subquery, keeping it aligned
	 * with the outer joins.
	 */
	private void arrumarQueryCusto(NativeSql sql) throws Exception {
		if(paramCustoPorEmpresa) {
			sql.removeSQLComment("CUSTO_EMPRESA");
		}
		
		if(paramCustoControle) {
			sql.removeSQLComment("CUSTO_CONTROLE");
		}

		if(paramCustoLocal) {
			sql.removeSQLComment("CUSTO_LOCAL");
		}
	}
	
	/**
	 * The Boolean parameters are cast and unboxed, so each must be defined or the constructor
	 * throws.
	 */
	private void inicializarParametros() throws Exception {
		paramTipoCustoInventario = (BigDecimal) MGECoreParameter.getParameter("com.gol.inventario.preco.custo");
		paramEmpresasInventario = (String) MGECoreParameter.getParameter("com.gol.inventario.empresas");

		// caso o parâmetro termine com o simbolo ",", deve-se tirá-lo da string.
		if (paramEmpresasInventario != null && paramEmpresasInventario.endsWith(",")) {
			paramEmpresasInventario = paramEmpresasInventario.substring(0, paramEmpresasInventario.length() - 1);
		}
		
		paramCustoPorEmpresa = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa");
		paramCustoLocal = (Boolean) MGECoreParameter.getParameter("controla.custo.local");
		paramCustoControle = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
		paramSomaOutros = (Boolean) MGECoreParameter.getParameter("com.gol.soma.outros");
		
		// MGE (Configurações)
		paramConsideraImpostoRetidoNota = (Boolean) MGECoreParameter.getParameter("mge.com.considera.imposto.retido.nota");
	}
	
	/**
	 * Returns the same columns as the map for codes 0 to 6; any other code gives null, which the
	 * caller turns into an error.
	 */
	private String getTipoCusto(int paramTipoCusto) {
		String tipoCusto = null;
		
		switch (paramTipoCusto) {
			case 0:
				tipoCusto = "CUS.CUSREP";
				break;
			case 1:
				tipoCusto = "CUS.CUSGER";
				break;
			case 2:
				tipoCusto = "CUS.CUSVARIAVEL";
				break;
			case 3:
				tipoCusto = "CUS.CUSSEMICM";
				break;
			case 4:
				tipoCusto = "CUS.CUSMEDICM";
				break;
			case 5:
				tipoCusto = "CUS.ENTRADASEMICMS";
				break;
			case 6:
				tipoCusto = "CUS.ENTRADACOMICMS";
				break;
		}
		
		return tipoCusto;
	}
	
	/**
	 * Builds a two-level query. The inner level selects, for each released note (STATUSNOTA 'L')
	 * of operation types with GOLSINAL -1 in the date window, the note value, the optional
	 * retained amount and TOTITENS. The outer level sums (VLRNOTA − TOTITENS, plus VLRRETIDO when
	 * enabled) times GOLDEV.
	 */
	private String buildQueryPmePorPrecoVenda(EntityDAO.CompiledCriteria filtroVendas, boolean filtrarTipoNegociacao) throws Exception {
		StringBuffer query = new StringBuffer();
		
		query.append("SELECT");
		
		if(paramConsideraImpostoRetidoNota) {
			query.append(" SUM((VLRNOTA-TOTITENS+VLRRETIDO) * GOLDEV)" + " AS TOTAL"); //MGE	
		} else {
			query.append(" SUM((VLRNOTA-TOTITENS) * GOLDEV)" + " AS TOTAL");//MGE
		}
		
		query.append("  FROM (SELECT TGFTOP.GOLDEV,");
		
		if(paramSomaOutros) {
			query.append("  TGFCAB.VLRNOTA + TGFCAB.VLROUTROS AS VLRNOTA,");
		} else {
			query.append("  TGFCAB.VLRNOTA AS VLRNOTA,");
		}
		
		if(paramConsideraImpostoRetidoNota) {
			//MGE IMP RETIDO NOTA - Inicio
			query.append("  (CASE IRFRETIDO WHEN 'S' THEN VLRINSS ELSE 0 END) + VLRIRF + (CASE ISSRETIDO WHEN 'S' THEN TGFCAB.VLRISS ELSE 0 END) "); 
			// The retained amount is INSS and ISS only when flagged as retained, plus IRF, minus
			// the sum of VALOR times TIPIMP in TGFIMN for the note.
			query.append("    - nullValue((SELECT SUM(IMN.VALOR * IMN.TIPIMP) FROM TGFIMN IMN WHERE IMN.NUNOTA = TGFCAB.NUNOTA),0) VLRRETIDO, "); 
			//MGE IMP RETIDO NOTA - Fim
		}
		
		// TOTITENS sums the net value of third-party items (SEQUENCIA above zero) when the
		// operation type leaves third-party finance untouched but updates third-party stock;
		// nullValue turns no rows into zero.
		query.append("  (SELECT nullValue(SUM( VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI" + "),0)"); //MGE
		query.append("  FROM TGFITE");
		query.append("  WHERE TGFITE.NUNOTA = TGFCAB.NUNOTA AND TGFTOP.ATUALFINTERC = 'N'");
		query.append("  AND TGFTOP.ATUALESTTERC <> 'N'");
		query.append("  AND TGFITE.TERCEIROS = 'S'");
		query.append("  AND TGFITE.SEQUENCIA > 0) AS TOTITENS");
		query.append(" FROM TGFCAB");
		query.append(" , TGFTOP");
		query.append("/* ${tabelas} */");
		// The date column compared with the window comes from TIPO_DATA_QUERY, keyed by the
		// configured sales date type.
		query.append(" WHERE ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).append(" >= :DataTelaI");
		query.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).append(" <= :DataTelaF");
		query.append(" AND TGFCAB.STATUSNOTA = 'L'");
		query.append(" AND TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER");
		query.append(" AND TGFCAB.DHTIPOPER = TGFTOP.DHALTER");
		query.append(" AND TGFTOP.GOLSINAL = -1");
		
		if(filtrarTipoNegociacao) {
			query.append(" AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA");
			query.append(" AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER");
		}
		
		// The filter is appended before the derived table is closed, so it applies to the inner
		// rows.
		GerenteOnLineHelper.adicionarFiltroPersonalizado(query, filtroVendas);
		
		query.append(") PARCIAL");
		
		return query.toString();
	}
	
	/**
	 * Builds a query summing each item's cost times QTDNEG times GOLDEV over released GOLSINAL -1
	 * notes in the date window, joined to VGFCAB for the item index.
	 */
	private String buildQueryPmePorCmv(EntityDAO.CompiledCriteria filtroVendas, boolean filtrarTipoNegociacao) throws Exception {
		StringBuffer query = new StringBuffer();
		
		query.append("SELECT SUM(");
		
		// Dialect code 1 calls getCustoProduto in the user's schema with placeholders filled in
		// below. Otherwise a correlated subquery reads the cost column of the latest TGFCUS row
		// dated up to the note's DTNEG.
		if (jdbc.getDialect() == 1) {
			query.append("nullValue(((");
			query.append(jdbc.getConnection().getMetaData().getUserName());
			query.append(".getCustoProduto(ITE.CODPROD, TGFCAB.DTNEG,${CONTROLE},${LOCAL},${EMP},'");
			query.append(tipoCusto.get(Integer.valueOf(config.getParamTipoCusto())));
			query.append("') ) ");
		} else {
			query.append("nullValue(((SELECT MAX(").append(tipoCusto.get(Integer.valueOf(config.getParamTipoCusto()))).append(")");
			query.append("    FROM TGFCUS CUS");
			query.append(" WHERE");
			query.append(" CUS.CODPROD = ITE.CODPROD");
			query.append(" AND ITE.CONTROLE = CUS.CONTROLE");
			query.append(" AND ITE.CODLOCALORIG = CUS.CODLOCAL");
			query.append(" AND ITE.CODEMP = CUS.CODEMP");
			query.append(" AND CUS.DTATUAL =");
			query.append(" (SELECT MAX (CN.DTATUAL)");
			query.append(" 	FROM TGFCUS CN");
			query.append(" 	WHERE CN.CODPROD = CUS.CODPROD");
			query.append(" 	AND CN.DTATUAL <= TGFCAB.DTNEG");
			query.append(" 	AND CN.CONTROLE = CUS.CONTROLE");
			query.append(" 	AND CN.CODLOCAl = CUS.CODLOCAL");
			query.append(" 	AND CN.CODEMP = CUS.CODEMP )) ");
		}

		// Without a cost, nullValue falls back to the item's net value times INDITENS divided by
		// QTDNEG, where zero counts as 1. For example, 100 − 10 with quantity 3 gives 30 per unit,
		// then 90 times GOLDEV.
		query.append(" ), (ITE.VLRTOT - ITE.VLRDESC + ITE.VLRSUBST + ITE.VLRIPI)" + " * VCA.INDITENS" + " / (CASE WHEN ITE.QTDNEG=0 THEN 1 ELSE ITE.QTDNEG END) ) * ITE.QTDNEG * TGFTOP.GOLDEV"); //MGE
		query.append(") AS TOTAL");
		query.append(" FROM TGFCAB");
		query.append(" , TGFTOP");
		query.append(" , TGFITE ITE");
		query.append(" , VGFCAB VCA");
		query.append("/* ${tabelas} */");
		query.append(" WHERE ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).append(" >= :DataTelaI");
		query.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).append(" <= :DataTelaF");
		query.append(" AND TGFCAB.STATUSNOTA = 'L'");
		query.append(" AND TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER");
		query.append(" AND TGFCAB.DHTIPOPER = TGFTOP.DHALTER");
		query.append(" AND TGFCAB.NUNOTA = VCA.NUNOTA");
		query.append(" AND TGFCAB.NUNOTA = ITE.NUNOTA");
		query.append(" AND TGFTOP.GOLSINAL = -1");
		
		if(filtrarTipoNegociacao) {
			query.append(" AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA");
			query.append(" AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER");
		}
		
		GerenteOnLineHelper.adicionarFiltroPersonalizado(query, filtroVendas);
		
		// With a flag off, the matching join conditions are stripped and the function argument
		// becomes NULL; with it on, the argument becomes the item column.
		if(!paramCustoPorEmpresa) {
			StringUtils.replaceString("AND ITE.CODEMP = CUS.CODEMP", "", query, true);
			StringUtils.replaceString("AND CN.CODEMP = ITE.CODEMP", "", query, true);
			StringUtils.replaceString("AND CN.CODEMP = CUS.CODEMP", "", query, true);
			StringUtils.replaceString("${EMP}", "NULL", query, true);
		} else {
			StringUtils.replaceString("${EMP}", "ITE.CODEMP", query, true);
		}

		if(!paramCustoControle) {
			StringUtils.replaceString("AND ITE.CONTROLE = CUS.CONTROLE", "", query, true);
			StringUtils.replaceString("AND CN.CONTROLE = ITE.CONTROLE", "", query, true);
			StringUtils.replaceString("AND CN.CONTROLE = CUS.CONTROLE", "", query, true);
			StringUtils.replaceString("${CONTROLE}", "NULL", query, true);
		} else {
			StringUtils.replaceString("${CONTROLE}", "ITE.CONTROLE", query, true);
		}
		
		if(!paramCustoLocal) {
			StringUtils.replaceString("AND ITE.CODLOCALORIG = CUS.CODLOCAL", "", query, true);
			StringUtils.replaceString("AND CN.CODLOCAL = ITE.CODLOCALORIG", "", query, true);
			StringUtils.replaceString("AND CN.CODLOCAL = CUS.CODLOCAL", "", query, true);
			StringUtils.replaceString("${LOCAL}", "NULL", query, true);
		} else {
			StringUtils.replaceString("${LOCAL}", "ITE.CODLOCALORIG", query, true);
		}
		
		// Swapped after the text is built, so both the function and the subquery branch use the
		// gross index.
		if(paramConsideraImpostoRetidoNota) {
			StringUtils.replaceString("VCA.INDITENS", "VCA.INDITENSBRUTO", query, true);
		}
		
		return query.toString();
	}
}
