/*
 * Builds and runs the native SQL behind dashboard charts of sales and purchases: period totals
 * grouped by note date, and totals per partner or per note. The get* entry points all funnel into
 * processaGrafico, which picks a side by the GOLSINAL sign (-1 sales, 1 purchases, null both) and
 * hands the grouped rows to GerenteOnLineHelper for accumulation by period. The
 * processaGraficoParceiros overloads funnel into the widest one, which picks its side from tipo.
 * Both builders read the four com.gol.data.* parameters to choose each note kind's date column,
 * shape the value expression from GerenteOnLineConfig options and the presence of a product
 * filter, then add saved and quick filters. Any exception is printed, and the collection built so
 * far is returned instead of being thrown.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineConfig;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CompraVendaGadgetHelper {

	/**
	 * Sign of TGFTOP.GOLSINAL for the sales side. It is bound as :VLRGOLSINAL to restrict the
	 * query to sales, and is compared by intValue to choose date expressions and saved filters.
	 */
	private static BigDecimal GOLSINAL_VENDA  = BigDecimal.ONE.negate();
	/**
	 * Sign of TGFTOP.GOLSINAL for the purchase side. Passing neither constant (null) makes
	 * processaGrafico return both sides in separate columns.
	 */
	private static BigDecimal GOLSINAL_COMPRA = BigDecimal.ONE;
	
	/**
	 * Retorna o valor de vendas e devolucoes de vendas acumulado por periodo.
	 */
	public static Collection<Object[]> getVendasDevolucoesAcumuladas(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal, String agrupamento) {
		// With "N", the return-specific saved filters are skipped. Returns still come back in
		// their own DEVOLUCAO column, because a non-null sign admits both GOLDEV 1 and -1 rows.
		return processaGrafico(jdbc, codUsu, periodoInicial, periodoFinal, agrupamento, "N", GOLSINAL_VENDA);
	}
	
	public static Collection<Object[]> getVendasDevolucoesAcumuladas(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal, String agrupamento, String deduzirDevolucoes) {
		return processaGrafico(jdbc, codUsu, periodoInicial, periodoFinal, agrupamento, deduzirDevolucoes, GOLSINAL_VENDA);
	}

	public static Collection<Object[]> getVendasDevolucoesAcumuladas(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal, String agrupamento, String deduzirDevolucoes, String CRs, String TOPs, String cidades, String estados, String empresas, String vendedores, String gerentes, String naturezas, String produtos, String grupoProdutos, String parceiros, String projetos, String regioesVenda, String marcas) {
		return processaGrafico(jdbc, codUsu, periodoInicial, periodoFinal, agrupamento, deduzirDevolucoes, GOLSINAL_VENDA, CRs, TOPs, cidades, estados, empresas, vendedores, gerentes, naturezas, produtos, grupoProdutos, parceiros, projetos, regioesVenda, marcas);
	}

	/**
	 * Retorna o valor de compras e devolucoes de compras acumulado por periodo.
	 */
	public static Collection<Object[]> getComprasDevolucoesAcumuladas(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal, String agrupamento) {
		// Same as the sales variant but with sign 1. The WHERE clause then keeps only GOLSINAL = 1
		// notes, dated by the purchase date expressions.
		return processaGrafico(jdbc, codUsu, periodoInicial, periodoFinal, agrupamento, "N", GOLSINAL_COMPRA);
	}

	public static Collection<Object[]> getComprasDevolucoesAcumuladas(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal, String agrupamento, String deduzirDevolucoes) {
		return processaGrafico(jdbc, codUsu, periodoInicial, periodoFinal, agrupamento, deduzirDevolucoes, GOLSINAL_COMPRA);
	}

	public static Collection<Object[]> getComprasDevolucoesAcumuladas(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal, String agrupamento, String deduzirDevolucoes, String CRs, String TOPs, String cidades, String estados, String empresas, String vendedores, String gerentes, String naturezas, String produtos, String grupoProdutos, String parceiros, String projetos, String regioesVenda, String marcas) {
		return processaGrafico(jdbc, codUsu, periodoInicial, periodoFinal, agrupamento, deduzirDevolucoes, GOLSINAL_COMPRA, CRs, TOPs, cidades, estados, empresas, vendedores, gerentes, naturezas, produtos, grupoProdutos, parceiros, projetos, regioesVenda, marcas);
	}

	/**
	 * Retorna o valor de todas as COMPRAS e todas as VENDAS (com e sem devolucao)
	 */
	public static Collection<Object[]> getComprasVendasAcumuladas(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal, String agrupamento, String deduzirDevolucoes) {
		// A null sign selects both sides at once and yields VLRVENDA and VLRCOMPRA columns instead
		// of DEVOLUCAO and VALOR. With "S", returns are multiplied by GOLDEV -1 and subtract;
		// otherwise only GOLDEV = 1 rows are read.
		return processaGrafico(jdbc, codUsu, periodoInicial, periodoFinal, agrupamento, deduzirDevolucoes,  null);
	}

	public static Collection<Object[]> getComprasVendasAcumuladas(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal, String agrupamento, String deduzirDevolucoes, String CRs, String TOPs, String cidades, String estados, String empresas, String vendedores, String gerentes, String naturezas, String produtos, String grupoProdutos, String parceiros, String projetos, String regioesVenda, String marcas) {
		return processaGrafico(jdbc, codUsu, periodoInicial, periodoFinal, agrupamento, deduzirDevolucoes, null, CRs, TOPs, cidades, estados, empresas, vendedores, gerentes, naturezas, produtos, grupoProdutos, parceiros, projetos, regioesVenda, marcas);
	}

	private static Collection<Object[]> processaGrafico(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal, String agrupamento, String deduzirDevolucoes, BigDecimal golSinal) {
		// Fills the fourteen quick-filter arguments with null, so no quick filter, product filter
		// or extra table is added.
		return processaGrafico(jdbc, codUsu, periodoInicial, periodoFinal, agrupamento, deduzirDevolucoes, golSinal, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
	}
	
	/**
	 * Assembles the query in a fixed order: SELECT with a date CASE and summed values, FROM with
	 * optional tables, WHERE with period and sign, saved filters, quick filters, then a GROUP BY
	 * that repeats the date CASE. The rows are then accumulated by GerenteOnLineHelper according
	 * to agrupamento.
	 */
	private static Collection<Object[]> processaGrafico(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal, String agrupamento, String deduzirDevolucoes, BigDecimal golSinal, String CRs, String TOPs, String cidades, String estados, String empresas, String vendedores, String gerentes, String naturezas, String produtos, String grupoProdutos, String parceiros, String projetos, String regioesVenda, String marcas) {
		Collection<Object[]> result = new ArrayList<Object[]>();
		try {
			
			// Verifica, atraves dos parametros, o tipo de data a ser considerada
			int valueParaTipoDataCompra = ((BigDecimal) MGECoreParameter.getParameter("com.gol.data.compra")).intValue();
			// Each parameter is an index into TipoData.values(). A missing parameter (null cast)
			// or an index out of range throws, which the catch below turns into an empty result.
			int valueParaTipoDataDevCompra = ((BigDecimal) MGECoreParameter.getParameter("com.gol.data.dev.compra")).intValue();
			int valueParamTipoDataVenda = ((BigDecimal) MGECoreParameter.getParameter("com.gol.data.venda")).intValue();
			int valueParamTipoDataDevVenda = ((BigDecimal) MGECoreParameter.getParameter("com.gol.data.dev.venda")).intValue();
			
			// Config is built for codUsu passed in. Its flags decide whether VLROUTROS and
			// retained taxes enter the value.
			GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
			StringBuffer sbValor = new StringBuffer();
			
			// Se houver filtro por produto utiliza a VLRTOT da TGFITE, caso contrario usa o VLRNOTA
			if (GerenteOnLineHelper.temFiltroPorProduto(produtos, grupoProdutos, marcas)) {
				// Item-level value used when a product, group or brand filter is present, since
				// note totals can't be split by product. It is later wrapped as ((...)*
				// VCA.INDITENSBRUTO) or ((...)* VCA.INDITENS), depending on whether retained tax
				// is considered.
				sbValor.append("(TGFITE.VLRTOT - TGFITE.VLRDESC - TGFITE.VLRREPRED + TGFITE.VLRSUBST + TGFITE.VLRIPI)");
				if(config.isConsideraImpostoRetidoNota()) {
					sbValor.insert(0, "(").append("* VCA.INDITENSBRUTO)");
				} else {
					sbValor.insert(0, "(").append("* VCA.INDITENS)");
				}
			} else {
				// Note-level value. For example, with VLRNOTA 1000 and VLROUTROS 50 under
				// isSomaOutros, and no retained-tax option, the expression is (TGFCAB.VLRNOTA +
				// TGFCAB.VLROUTROS ), worth 1050.
				sbValor.append("(TGFCAB.VLRNOTA");
				if (config.isSomaOutros()) {
					sbValor.append(" + TGFCAB.VLROUTROS ");
				}
				if (config.isConsideraImpostoRetidoNota()) {
					// Subtracts the tax total from the IMN subquery and adds INSS and ISS only
					// when their retained flags are 'S', plus IRF. IMN.TOTIMP exists only because
					// the LEFT JOIN further down is added under the same two conditions.
					sbValor.append("- nullValue(IMN.TOTIMP,0) + (CASE IRFRETIDO WHEN 'S' THEN TGFCAB.VLRINSS ELSE 0 END) + TGFCAB.VLRIRF + (CASE ISSRETIDO WHEN 'S' THEN TGFCAB.VLRISS ELSE 0 END)");
				}
				sbValor.append(")");
			}
			
			// TIPO_DATA_QUERY turns the configured TipoData into a column expression. Purchase
			// dates are wrapped in onlyDate here, while the sales date is wrapped only when it is
			// TGFCAB.DTFATUR.
			String dataVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParamTipoDataVenda]);
			String dataDevVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParamTipoDataDevVenda]);
			String dataCompra = new StringBuilder("onlyDate(").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParaTipoDataCompra])).append(")").toString();
			String dataDevCompra = new StringBuilder("onlyDate(").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParaTipoDataDevCompra])).append(")").toString();

			if ("TGFCAB.DTFATUR".equals(dataVenda)) {
				dataVenda = new StringBuilder("onlyDate(").append(dataVenda).append(")").toString();
			}
			if ("TGFCAB.DTFATUR".equals(dataCompra)) {
				dataCompra = new StringBuilder("onlyDate(").append(dataCompra).append(")").toString();
			}
			
			// Define a Query
			NativeSql natSql = new NativeSql(jdbc);

			natSql.appendSql(" SELECT ");

			// Passar a data da nota baseado no GOLSINAL.
			natSql.appendSql("   CASE TGFTOP.GOLSINAL ");
			
			// Chooses the CASE arms by side: purchases use dev-purchase and purchase dates, null
			// uses the sales date for -1 and the purchase date for 1, sales use dev-sales and
			// sales dates. With a non-null sign, the WHERE clause fixes GOLSINAL, so only one arm
			// can match.
			if (golSinal != null && golSinal.intValue() != GOLSINAL_VENDA.intValue()) {
				natSql.appendSql("     WHEN -1 THEN ").appendSql(dataDevCompra);
				natSql.appendSql("     WHEN 1 THEN ").appendSql(dataCompra);
			} else if (golSinal == null) {
				natSql.appendSql("     WHEN -1 THEN ").appendSql(dataVenda);
				natSql.appendSql("     WHEN 1 THEN ").appendSql(dataCompra);
			} else {
				natSql.appendSql("     WHEN -1 THEN ").appendSql(dataDevVenda);
				natSql.appendSql("     WHEN 1 THEN ").appendSql(dataVenda);
			}
			
			natSql.appendSql("     END AS DATA, ");

			// With one side, each row's value lands in DEVOLUCAO when GOLDEV is -1 and in VALOR
			// when GOLDEV is 1. A row never counts in both columns, because the other arm adds 0.
			if (golSinal != null) {
				natSql.appendSql("   SUM(CASE TGFTOP.GOLDEV ");
				natSql.appendSql("     WHEN -1 THEN ").appendSql(sbValor.toString());
				natSql.appendSql("     WHEN 1 THEN 0 ");
				natSql.appendSql("     END) AS DEVOLUCAO, ");
				natSql.appendSql("   SUM(CASE TGFTOP.GOLDEV ");
				natSql.appendSql("     WHEN -1 THEN 0 ");
				natSql.appendSql("     WHEN 1 THEN ").appendSql(sbValor.toString());
				natSql.appendSql("     END) AS VALOR ");
			} else {
				natSql.appendSql("   SUM(CASE TGFTOP.GOLSINAL ");
				// With both sides, GOLSINAL splits the value into sales and purchase columns. With
				// "S", each value is multiplied by GOLDEV, so a return of 200 contributes -200 to
				// its side's sum.
				natSql.appendSql("     WHEN -1 THEN ").appendSql(sbValor.toString()).appendSql("S".equals(deduzirDevolucoes) ? "* TGFTOP.GOLDEV ":"");
				natSql.appendSql("     WHEN 1 THEN 0 ");
				natSql.appendSql("     END) AS VLRVENDA, ");
				natSql.appendSql("   SUM(CASE TGFTOP.GOLSINAL ");
				natSql.appendSql("     WHEN -1 THEN 0 ");
				natSql.appendSql("     WHEN 1 THEN ").appendSql(sbValor.toString()).appendSql("S".equals(deduzirDevolucoes) ? "* TGFTOP.GOLDEV ":"");
				natSql.appendSql("     END) AS VLRCOMPRA ");
			}

			natSql.appendSql(" FROM ");
			natSql.appendSql("   TGFCAB ");
			natSql.appendSql(" INNER JOIN VGFCAB VCA ON (TGFCAB.NUNOTA = VCA.NUNOTA ) ");
			// Must match the condition under which sbValor references IMN.TOTIMP; if the two
			// diverge, the query references an alias that is not joined.
			if(config.isConsideraImpostoRetidoNota() && !GerenteOnLineHelper.temFiltroPorProduto(produtos, grupoProdutos, marcas)) {
				natSql.appendSql(" LEFT JOIN (SELECT NUNOTA, SUM(IMN.VALOR * IMN.TIPIMP) TOTIMP FROM TGFIMN IMN GROUP BY NUNOTA) IMN ON (IMN.NUNOTA = TGFCAB.NUNOTA) ");
			}
			natSql.appendSql("  , TGFTOP ");
			// SQL comment marker left in the text; as written it has no effect on the query.
			natSql.appendSql("/* ${tabelas} */");

			// Tables are added as comma joins. TGFITE is needed for the item-level value, and
			// TGFPRO, TGFPAR and TSICID only when the matching quick filters are given.
			if (GerenteOnLineHelper.temFiltroPorProduto(produtos, grupoProdutos, marcas)) {
				natSql.appendSql(", TGFITE");
			}
			if ((grupoProdutos != null) || (marcas != null)) {
				natSql.appendSql(", TGFPRO");
			}
			if ((cidades != null) || (estados != null) || (regioesVenda != null)) {
				natSql.appendSql(", TGFPAR ");
			}
			if (estados != null) {
				natSql.appendSql(", TSICID ");
			}

			natSql.appendSql(" WHERE TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER ");
			natSql.appendSql("   AND TGFCAB.DHTIPOPER = TGFTOP.DHALTER ");
			// GOLDEV -1 rows are admitted when returns are deducted or when a single side reports
			// them in DEVOLUCAO. Only the both-sides, no-deduction case reads sales and purchases
			// alone.
			if ("S".equals(deduzirDevolucoes) || golSinal != null) {
				natSql.appendSql("   AND (TGFTOP.GOLDEV = 1 OR TGFTOP.GOLDEV = -1) ");
			} else {
				natSql.appendSql("   AND TGFTOP.GOLDEV = 1 ");
			}
			natSql.appendSql("   AND (TGFTOP.GOLSINAL = -1 OR TGFTOP.GOLSINAL = 1) ");
			natSql.appendSql("   AND TGFCAB.STATUSNOTA = 'L' ");
			// {DATADEV} and {DATA} are textual placeholders replaced just below in the SQL buffer
			// with the same expressions the SELECT CASE uses. Each note is therefore filtered by
			// the same date it is grouped under.
			natSql.appendSql(" AND ((TGFTOP.GOLSINAL = -1 AND {DATADEV} BETWEEN :PERIODO.INI AND :PERIODO.FIN) OR (TGFTOP.GOLSINAL = 1 AND {DATA} BETWEEN :PERIODO.INI AND :PERIODO.FIN))");
			if (golSinal != null && golSinal.intValue() != GOLSINAL_VENDA.intValue()) {
				StringUtils.replaceString("{DATADEV}", dataDevCompra, natSql.getSqlBuf(), true);
				StringUtils.replaceString("{DATA}", dataCompra, natSql.getSqlBuf(), true);
			} else if (golSinal == null) {
				StringUtils.replaceString("{DATADEV}", dataVenda, natSql.getSqlBuf(), true);
				StringUtils.replaceString("{DATA}", dataCompra, natSql.getSqlBuf(), true);
			} else {
				StringUtils.replaceString("{DATADEV}", dataDevVenda, natSql.getSqlBuf(), true);
				StringUtils.replaceString("{DATA}", dataVenda, natSql.getSqlBuf(), true);
			}

			// Restricts rows to the requested side. When the sign is null, no restriction is added
			// and both signs pass the earlier IN-style check.
			if (golSinal != null) {
				natSql.appendSql("   AND TGFTOP.GOLSINAL = :VLRGOLSINAL ");
				natSql.setNamedParameter("VLRGOLSINAL", golSinal);
			}

			// Carrega os filtros dos relatorios, baseando-se no tipo de filtro desejado
			Map<String,String> manualAlias = new HashMap<String,String>();
			// Maps entity names in saved filters to this query's table aliases, so compiled
			// criteria refer to TGFCAB and TGFTOP.
			manualAlias.put("CabecalhoNota", "TGFCAB");
			manualAlias.put("TipoOperacao", "TGFTOP");

			EntityDAO.CompiledCriteria filtroVenda = null;
			EntityDAO.CompiledCriteria filtroCompra = null;
			// A side's saved filter is loaded only when that side is queried. The other filter
			// variable stays null before being passed to adicionarFiltroPersonalizado.
			if (golSinal == null || golSinal.intValue() == GOLSINAL_VENDA.intValue()) {
				filtroVenda = config.loadFilter("_filtro.vendas", manualAlias);
			}
			
			if (golSinal == null || golSinal.intValue() == GOLSINAL_COMPRA.intValue()) {
				filtroCompra = config.loadFilter("_filtro.compras", manualAlias);
			}

			// Sales rows must meet the sales filter and purchase rows the purchase filter, but any
			// return row (GOLDEV -1) passes this block regardless of its side's filter.
			natSql.appendSql(" AND (");
			natSql.appendSql("(TGFTOP.GOLSINAL = -1 ");
			GerenteOnLineHelper.adicionarFiltroPersonalizado(natSql, filtroVenda);
			natSql.appendSql(")");
			natSql.appendSql(" OR ");
			natSql.appendSql("(TGFTOP.GOLSINAL = 1");
			GerenteOnLineHelper.adicionarFiltroPersonalizado(natSql, filtroCompra);
			natSql.appendSql(")");
			natSql.appendSql(" OR ");
			natSql.appendSql(" (TGFTOP.GOLDEV = -1)");
			natSql.appendSql(")");

			// When deducting, return rows must also meet the return filter for their side, while
			// normal rows (GOLDEV 1) pass this block untouched.
			if ("S".equals(deduzirDevolucoes)) {
				EntityDAO.CompiledCriteria filtroDevVenda = null;
				EntityDAO.CompiledCriteria filtroDevCompra = null;

				if (golSinal == null || golSinal.intValue() == GOLSINAL_VENDA.intValue()) {
					filtroDevVenda = config.loadFilter("_filtro.devVendas", manualAlias);
				}
				if (golSinal == null || golSinal.intValue() == GOLSINAL_COMPRA.intValue()) {
					filtroDevCompra = config.loadFilter("_filtro.devCompras", manualAlias);
				}
				
				natSql.appendSql(" AND (");
				natSql.appendSql(" (TGFTOP.GOLDEV = -1 AND TGFTOP.GOLSINAL = -1 ");
				GerenteOnLineHelper.adicionarFiltroPersonalizado(natSql, filtroDevVenda);
				natSql.appendSql(")");
				natSql.appendSql(" OR ");
				natSql.appendSql(" (TGFTOP.GOLDEV = -1 AND TGFTOP.GOLSINAL = 1 ");
				GerenteOnLineHelper.adicionarFiltroPersonalizado(natSql, filtroDevCompra);
				natSql.appendSql(")");
				natSql.appendSql(" OR ");
				natSql.appendSql(" (TGFTOP.GOLDEV = 1)");
				natSql.appendSql(")");
			}
			
			// Quick filters are added last, after all saved-filter blocks, and may reference the
			// optional tables appended to the FROM list above.
			GerenteOnLineHelper.adicionarFiltroRapidoGOL(natSql, false, false, CRs, TOPs, cidades, estados, empresas, vendedores, gerentes, naturezas, produtos, grupoProdutos, parceiros, projetos, regioesVenda, marcas);
			// The GROUP BY repeats the SELECT's date CASE arm for arm, so that the DATA column is
			// a grouped expression; changing one without the other breaks the query.
			natSql.appendSql(" GROUP BY CASE TGFTOP.GOLSINAL ");
			
			if (golSinal != null && golSinal.intValue() != GOLSINAL_VENDA.intValue()) {
				natSql.appendSql("     WHEN -1 THEN ").appendSql(dataDevCompra);
				natSql.appendSql("     WHEN 1 THEN ").appendSql(dataCompra);
			} else if (golSinal == null) {
				natSql.appendSql("     WHEN -1 THEN ").appendSql(dataVenda);
				natSql.appendSql("     WHEN 1 THEN ").appendSql(dataCompra);
			} else {
				natSql.appendSql("     WHEN -1 THEN ").appendSql(dataDevVenda);
				natSql.appendSql("     WHEN 1 THEN ").appendSql(dataVenda);
			}
			
			natSql.appendSql("     END ");
			// Orders by the first column, the note date, which the accumulation helpers receive in
			// date order.
			natSql.appendSql(" ORDER BY 1");

			// Stretches the end date to its last second before it is bound and before it is passed
			// to the accumulation helpers.
			periodoFinal = ajustarDataFim(periodoFinal);

			natSql.setNamedParameter("PERIODO.INI", periodoInicial);
			natSql.setNamedParameter("PERIODO.FIN", periodoFinal);

			ResultSet rs = natSql.executeQuery();
			// The grouped rows are first accumulated over the period and then merged with the
			// non-accumulated rows, both using the adjusted end date and agrupamento.
			Collection<Object[]> colecaoResultados = GerenteOnLineHelper.getCollectionFromResultSet(rs);
			// Agrupa os resultados de acordo com o filtro de periodo
			result = GerenteOnLineHelper.adicionaDadosNaoAcumulados(colecaoResultados, GerenteOnLineHelper.montaDadosAcumulados(colecaoResultados, periodoInicial, periodoFinal, agrupamento), periodoInicial, periodoFinal, agrupamento);

		} catch (Exception e) {
			// Failures are only printed; callers receive the empty list created at the start,
			// because result is replaced only after a successful run.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Retorna os dados de VENDA ou COMPRA do período agrupados por parceiro (no máximo 10, com o total geral
	 * quando houver mais parceiros), ou as notas do período quando solicitado.
	 */
	public static Collection<Object[]> processaGraficoParceiros(JdbcWrapper jdbc, Timestamp periodoInicial, Timestamp periodoFinal, String tipo, String deduzirDevolucoes, boolean todos, boolean somenteDevolucoes) {
		return processaGraficoParceiros(jdbc, periodoInicial, periodoFinal, tipo, deduzirDevolucoes, todos, somenteDevolucoes, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
	}
	
	public static Collection<Object[]> processaGraficoParceiros(JdbcWrapper jdbc, Timestamp periodoInicial, Timestamp periodoFinal, String tipo, String deduzirDevolucoes, boolean retornarNotas, boolean somenteDevolucoes, String CRs, String TOPs, String cidades, String estados, String empresas, String vendedores, String gerentes, String naturezas, String produtos, String grupoProdutos, String parceiros, String projetos, String regioesVenda, String marcas) {
		return processaGraficoParceiros(jdbc, periodoInicial, periodoFinal, tipo, deduzirDevolucoes, retornarNotas, somenteDevolucoes, null, CRs, TOPs, cidades, estados, empresas, vendedores, gerentes, naturezas, produtos, grupoProdutos, parceiros, projetos, regioesVenda, marcas);
	}
	
	/**
	 * Returns either per-note rows (retornarNotas) or per-partner totals for one side, read from
	 * an outer SELECT over a grouped subquery named CABTOP and ordered by TOTAL descending.
	 */
	public static Collection<Object[]> processaGraficoParceiros(JdbcWrapper jdbc, Timestamp periodoInicial, Timestamp periodoFinal, String tipo, String deduzirDevolucoes, boolean retornarNotas, boolean somenteDevolucoes, BigDecimal codParc, String CRs, String TOPs, String cidades, String estados, String empresas, String vendedores, String gerentes, String naturezas, String produtos, String grupoProdutos, String parceiros, String projetos, String regioesVenda, String marcas) {
		Collection<Object[]> result = new ArrayList<Object[]>();
		try {
			// Only "V" selects sales (GOLSINAL -1); any other value, including null, selects
			// purchases (GOLSINAL 1).
			boolean ehVenda = "V".equals(tipo);
			// Verifica, através dos parâmetros, o tipo de data a ser considerada
			int valueParaTipoDataCompra = ((BigDecimal) MGECoreParameter.getParameter("com.gol.data.compra")).intValue();
			int valueParaTipoDataDevCompra = ((BigDecimal) MGECoreParameter.getParameter("com.gol.data.dev.compra")).intValue();
			int valueParamTipoDataVenda = ((BigDecimal) MGECoreParameter.getParameter("com.gol.data.venda")).intValue();
			int valueParamTipoDataDevVenda = ((BigDecimal) MGECoreParameter.getParameter("com.gol.data.dev.venda")).intValue();

			// Unlike processaGrafico, the config comes from the currently authenticated user
			// rather than from a parameter.
			GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(AuthenticationInfo.getCurrent().getUserID());
			
			// All four date expressions are wrapped in onlyDate, so comparisons and grouping use
			// day precision.
			String dataVenda = new StringBuilder("onlyDate(").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParamTipoDataVenda])).append(")").toString();
			String dataDevVenda = new StringBuilder("onlyDate(").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParamTipoDataDevVenda])).append(")").toString();
			String dataCompra = new StringBuilder("onlyDate(").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParaTipoDataCompra])).append(")").toString();
			String dataDevCompra = new StringBuilder("onlyDate(").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParaTipoDataDevCompra])).append(")").toString();
			
			// Define a Query
			NativeSql natSql = new NativeSql(jdbc);

			natSql.appendSql(" SELECT ");
			natSql.appendSql("   CABTOP.* ");
			natSql.appendSql(" FROM ");
			natSql.appendSql("  (SELECT ");
			adicionaCamposQuery(natSql, retornarNotas);

			if (ehVenda) {
				StringUtils.replaceString("/* ${DATANOTA} */", new StringBuilder(" CASE TGFTOP.GOLDEV WHEN -1 THEN ").append(dataDevVenda).append(" WHEN 1 THEN ").append(dataVenda).append(" END AS DATANOTA ").toString(), natSql.getSqlBuf(), true);
			} else {
				StringUtils.replaceString("/* ${DATANOTA} */", new StringBuilder(" CASE TGFTOP.GOLDEV WHEN -1 THEN ").append(dataDevCompra).append(" WHEN 1 THEN ").append(dataCompra).append(" END AS DATANOTA ").toString(), natSql.getSqlBuf(), true);
			}
			// Notes mode sums the note value and, separately, the retained taxes as VLRRETIDO. The
			// IMN subquery negates TOTIMP here, so it is added rather than subtracted.
			if (retornarNotas) {
				natSql.appendSql("     ,").appendSql(config.isSomaOutros() ? "SUM((TGFCAB.VLRNOTA + TGFCAB.VLROUTROS) " : "SUM(TGFCAB.VLRNOTA ").appendSql("S".equals(deduzirDevolucoes) ? " * TGFTOP.GOLDEV" : "").appendSql(") AS TOTAL ");
				natSql.appendSql(", SUM( nullValue(IMN.TOTIMP,0) + (CASE IRFRETIDO WHEN 'S' THEN TGFCAB.VLRINSS ELSE 0 END) + TGFCAB.VLRIRF + (CASE ISSRETIDO WHEN 'S' THEN TGFCAB.VLRISS ELSE 0 END) ) VLRRETIDO ");
			} else {
				// Se houver filtro por produto utiliza a VLRTOT da TGFITE, caso contrario usa o VLRNOTA
				if (!GerenteOnLineHelper.temFiltroPorProduto(produtos, grupoProdutos, marcas)) {
					// Partner mode without a product filter sums the note value, optionally plus
					// VLROUTROS and the retained-tax terms. With "S", " * TGFTOP.GOLDEV" is
					// appended before the SUM is closed.
					natSql.appendSql("     ,").appendSql(config.isSomaOutros() ? "SUM((TGFCAB.VLRNOTA + TGFCAB.VLROUTROS) " : "SUM(TGFCAB.VLRNOTA ");
					if (config.isConsideraImpostoRetidoNota()) {
						natSql.appendSql(" + nullValue(IMN.TOTIMP,0) + (CASE IRFRETIDO WHEN 'S' THEN TGFCAB.VLRINSS ELSE 0 END) + TGFCAB.VLRIRF + (CASE ISSRETIDO WHEN 'S' THEN TGFCAB.VLRISS ELSE 0 END)  ");
					}
					natSql.appendSql("S".equals(deduzirDevolucoes) ? " * TGFTOP.GOLDEV" : "").appendSql(") AS TOTAL ");
				} else {
					// Partner mode with a product filter sums item values scaled by the VCA index.
					// VCA is joined only in this mode, just below.
					natSql.appendSql("     ,").appendSql("SUM((TGFITE.VLRTOT - TGFITE.VLRDESC + TGFITE.VLRIPI + TGFITE.VLRSUBST)");
					if(config.isConsideraImpostoRetidoNota()) {
						natSql.appendSql("* VCA.INDITENSBRUTO ");
					} else {
						natSql.appendSql("* VCA.INDITENS ");
					}
					natSql.appendSql("S".equals(deduzirDevolucoes) ? " * TGFTOP.GOLDEV" : "").appendSql(") AS TOTAL ");
				}
			}

			natSql.appendSql("   FROM ");
			natSql.appendSql("     TGFCAB ");
			// Joins VGFCAB only when the item-level value needs its index, otherwise the IMN tax
			// subquery. Each alias is present exactly when the SELECT references it.
			if (!retornarNotas && GerenteOnLineHelper.temFiltroPorProduto(produtos, grupoProdutos, marcas)) {
				natSql.appendSql(" INNER JOIN VGFCAB VCA ON (TGFCAB.NUNOTA = VCA.NUNOTA ) ");
			} else {
				natSql.appendSql(" LEFT JOIN (SELECT NUNOTA, SUM(IMN.VALOR * IMN.TIPIMP) * (-1) TOTIMP FROM TGFIMN IMN GROUP BY NUNOTA) IMN ON (IMN.NUNOTA = TGFCAB.NUNOTA) ");
			}
			natSql.appendSql(" ,TGFTOP, ");
			natSql.appendSql(" TGFPAR ");
			// Seller and company tables are needed only for the note columns. They are joined
			// through the CODEMP and CODVEND conditions added in the WHERE clause.
			if (retornarNotas) {
				natSql.appendSql(" ,TGFVEN, ");
				natSql.appendSql(" TSIEMP ");
			}
			if (GerenteOnLineHelper.temFiltroPorProduto(produtos, grupoProdutos, marcas) && !retornarNotas) {
				natSql.appendSql(", TGFITE");
			}
			if (!retornarNotas &&  (grupoProdutos != null || marcas != null)) {
				natSql.appendSql(", TGFPRO");
			}
			if (estados != null) {
				natSql.appendSql(", TSICID ");
			}
			
			
			natSql.appendSql("/* ${tabelas} */");
			natSql.appendSql("   WHERE TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER ");
			natSql.appendSql("     AND TGFCAB.DHTIPOPER = TGFTOP.DHALTER ");
			natSql.appendSql("     AND (TGFTOP.GOLDEV = 1 OR TGFTOP.GOLDEV = -1) ");
			// :GOLSINAL is bound after the SQL is complete: -1 for sales, 1 for purchases.
			natSql.appendSql("     AND TGFTOP.GOLSINAL = :GOLSINAL ");
			natSql.appendSql("     AND TGFCAB.STATUSNOTA = 'L' ");
			natSql.appendSql("     AND TGFCAB.CODPARC = TGFPAR.CODPARC ");
			if (retornarNotas) {
				natSql.appendSql("     AND TGFCAB.CODEMP = TSIEMP.CODEMP ");
				natSql.appendSql("     AND TGFCAB.CODVEND = TGFVEN.CODVEND ");
			}
			// The range date depends on the case. For sales, it is the dev-sales date when
			// somenteDevolucoes is set and the sales date otherwise. For purchases, it is the
			// dev-purchase date only when somenteDevolucoes is false and deduzirDevolucoes is "N",
			// and the purchase date otherwise.
			natSql.appendSql("     AND ");
			if (ehVenda) {
				if (somenteDevolucoes) {
					natSql.appendSql(dataDevVenda);
				} else {
					natSql.appendSql(dataVenda);
				}
			} else {
				if (!somenteDevolucoes && "N".equals(deduzirDevolucoes)) {
					natSql.appendSql(dataDevCompra);
				} else {
					natSql.appendSql(dataCompra);
				}
			}
			// Both bounds are inclusive. The upper one is bound to the end-of-day value from
			// ajustarDataFim.
			natSql.appendSql(" >= :PERIODOINICIAL ");
			natSql.appendSql(" AND ");
			if (ehVenda) {
				if (somenteDevolucoes) {
					natSql.appendSql(dataDevVenda);
				} else {
					natSql.appendSql(dataVenda);
				}
			} else {
				if (!somenteDevolucoes && "N".equals(deduzirDevolucoes)) {
					natSql.appendSql(dataDevCompra);
				} else {
					natSql.appendSql(dataCompra);
				}
			}
			natSql.appendSql(" <= :PERIODOFINAL ");

			// somenteDevolucoes keeps only returns. Not somenteDevolucoes with "N" keeps only
			// normal notes. Any other deduzirDevolucoes, including null, keeps both, and only "S"
			// makes returns subtract.
			if (somenteDevolucoes) {
				natSql.appendSql(" AND TGFTOP.GOLDEV = -1 ");
			}
			if (!somenteDevolucoes && "N".equals(deduzirDevolucoes)) {
				natSql.appendSql(" AND TGFTOP.GOLDEV = 1 ");
			}

			// Carrega os filtros dos relatorios, utilizando os aliases das tabelas da query
			Map<String,String> manualAlias = new HashMap<String,String>();
			manualAlias.put("CabecalhoNota", "TGFCAB");
			manualAlias.put("TipoOperacao", "TGFTOP");

			// Both sides' saved filters are loaded here. The GOLSINAL condition above means only
			// one side's block can match a normal row, while return rows pass through the third OR
			// branch.
			EntityDAO.CompiledCriteria filtroVenda = config.loadFilter("_filtro.vendas", manualAlias);
			EntityDAO.CompiledCriteria filtroCompra = config.loadFilter("_filtro.compras", manualAlias);

			natSql.appendSql(" AND (");
			natSql.appendSql("(TGFTOP.GOLSINAL = -1 ");
			GerenteOnLineHelper.adicionarFiltroPersonalizado(natSql, filtroVenda);
			natSql.appendSql(")");
			natSql.appendSql(" OR ");
			natSql.appendSql("(TGFTOP.GOLSINAL = 1");
			GerenteOnLineHelper.adicionarFiltroPersonalizado(natSql, filtroCompra);
			natSql.appendSql(")");
			natSql.appendSql(" OR ");
			natSql.appendSql(" (TGFTOP.GOLDEV = -1)");
			natSql.appendSql(")");

			// Same return-filter block as in processaGrafico: returns must meet their side's
			// return filter, and normal rows pass.
			if ("S".equals(deduzirDevolucoes)) {
				EntityDAO.CompiledCriteria filtroDevVenda = config.loadFilter("_filtro.devVendas", manualAlias);
				EntityDAO.CompiledCriteria filtroDevCompra = config.loadFilter("_filtro.devCompras", manualAlias);

				natSql.appendSql(" AND (");
				natSql.appendSql(" (TGFTOP.GOLDEV = -1 AND TGFTOP.GOLSINAL = -1 ");
				GerenteOnLineHelper.adicionarFiltroPersonalizado(natSql, filtroDevVenda);
				natSql.appendSql(")");
				natSql.appendSql(" OR ");
				natSql.appendSql(" (TGFTOP.GOLDEV = -1 AND TGFTOP.GOLSINAL = 1 ");
				GerenteOnLineHelper.adicionarFiltroPersonalizado(natSql, filtroDevCompra);
				natSql.appendSql(")");
				natSql.appendSql(" OR ");
				natSql.appendSql(" (TGFTOP.GOLDEV = 1)");
				natSql.appendSql(")");
			}

			// retornarNotas is passed through, so the quick-filter helper can account for the
			// note-mode tables.
			GerenteOnLineHelper.adicionarFiltroRapidoGOL(natSql, retornarNotas, false, CRs, TOPs, cidades, estados, empresas, vendedores, gerentes, naturezas, produtos, grupoProdutos, parceiros, projetos, regioesVenda, marcas);
			// A null codParc or -1 means all partners. The same test guards the binding below, so
			// the placeholder and its value stay paired.
			if (codParc != null && codParc.intValue() != -1) {
				natSql.appendSql(" AND TGFCAB.CODPARC = :CODPARC ");
			}

			// The GROUP BY repeats the non-aggregated columns. Its DATANOTA placeholder is
			// replaced without the alias, as SQL requires in a GROUP BY.
			natSql.appendSql(" GROUP BY ");
			adicionaCamposQuery(natSql, retornarNotas);
			if (ehVenda) {
				StringUtils.replaceString("/* ${DATANOTA} */", new StringBuilder(" CASE TGFTOP.GOLDEV WHEN -1 THEN ").append(dataDevVenda).append(" WHEN 1 THEN ").append(dataVenda).append(" END ").toString(), natSql.getSqlBuf(), true);
			} else {
				StringUtils.replaceString("/* ${DATANOTA} */", new StringBuilder(" CASE TGFTOP.GOLDEV WHEN -1 THEN ").append(dataDevCompra).append(" WHEN 1 THEN ").append(dataCompra).append(" END ").toString(), natSql.getSqlBuf(), true);
			}

			// Closes the subquery. Sorting by TOTAL descending lets the loop below keep the first
			// ten rows as the largest partners.
			natSql.appendSql(" ) CABTOP ORDER BY TOTAL DESC ");

			periodoFinal = ajustarDataFim(periodoFinal);

			natSql.setNamedParameter("PERIODOINICIAL", periodoInicial);
			natSql.setNamedParameter("PERIODOFINAL", periodoFinal);

			if (ehVenda) {
				natSql.setNamedParameter("GOLSINAL", BigDecimal.ONE.negate());
			} else {
				natSql.setNamedParameter("GOLSINAL", BigDecimal.ONE);
			}

			if (codParc != null && codParc.intValue() != -1) {
				natSql.setNamedParameter("CODPARC", codParc);
			}

			ResultSet rs = natSql.executeQuery();
			String parceiroNormalized = null;

			// A null parameter or any nonzero value shows the legal name (RAZAOSOCIAL), and zero
			// shows NOMEPARC. A null name becomes an empty string.
			BigDecimal nomeRazaoParc = (BigDecimal)MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
			int countParceiros = 0;
			BigDecimal totalGeral = BigDecimal.ZERO;
			while (rs.next()) {
				// Aplica o mesmo critério de visualizacao do nome do parceiro do resto do sistema
				if (nomeRazaoParc == null || nomeRazaoParc.compareTo(BigDecimal.ZERO) != 0) {
					// Angle brackets are replaced with the HTML entities for single angle quotes,
					// so a name cannot inject markup into the page that renders it.
					parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
				} else {
					parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("NOMEPARC")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
				}

				// Notes mode emits one 12-element row per note in the order NUNOTA, DATANOTA,
				// TOTAL, VLRRETIDO, CODPARC, name, CODEMP, NOMEFANTASIA, CODVEND, APELIDO,
				// CODTIPOPER, DESCROPER, and skips the partner counting.
				if (retornarNotas) {
					result.add(new Object[] { rs.getBigDecimal("NUNOTA"), rs.getTimestamp("DATANOTA"), rs.getBigDecimal("TOTAL"), rs.getBigDecimal("VLRRETIDO"), rs.getBigDecimal("CODPARC"), parceiroNormalized, rs.getBigDecimal("CODEMP"), rs.getString("NOMEFANTASIA"), rs.getBigDecimal("CODVEND"), rs.getString("APELIDO"), rs.getBigDecimal("CODTIPOPER"), rs.getString("DESCROPER") });
					continue;
				}
				// Only the first ten partners are kept, as [CODPARC, name, TOTAL, 0], but every
				// partner's TOTAL is added to totalGeral. A null TOTAL throws in add and ends the
				// loop early.
				if (countParceiros < 10) {
					result.add(new Object[] { rs.getBigDecimal("CODPARC"), parceiroNormalized, rs.getBigDecimal("TOTAL"), BigDecimal.ZERO });
				}
				totalGeral = totalGeral.add(rs.getBigDecimal("TOTAL"));
				countParceiros++;
			}

			// Com mais de 10 parceiros, cada linha recebe o total geral para compor o grupo "outros"
			if (!retornarNotas) {
				// With, say, 12 partners, the 10 kept rows each get the sum of all 12 totals in
				// slot 3, so the caller can derive the "others" share. With 10 or fewer, slot 3
				// stays zero.
				if (countParceiros > 10) {
					for (Object[] r : result) {
						r[3] = totalGeral;
					}
				}
			}

		} catch (Exception e) {
			// Rows already added before a failure stay in the returned list, because result is
			// filled inside the loop.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Moves a timestamp to 23:59:59 of its own day in the default time zone, keeping the input's
	 * milliseconds. For example, a final date of 14:30 becomes 23:59:59 of the same day. A null
	 * argument throws, and the callers' catch handles it.
	 */
	private static Timestamp ajustarDataFim(Timestamp dt) {
		Calendar gc = Calendar.getInstance();
		gc.setTimeInMillis(dt.getTime());
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		// Going to midnight of the next day and stepping back one second avoids month and year
		// edge handling, because Calendar rolls the day over.
		gc.add(Calendar.DAY_OF_MONTH, 1);
		gc.add(Calendar.SECOND, -1);

		return new Timestamp(gc.getTimeInMillis());
	}

	/**
	 * Writes the shared column list for both the SELECT and the GROUP BY, so the two stay
	 * identical. Callers must replace the DATANOTA placeholder after each call.
	 */
	private static void adicionaCamposQuery(NativeSql sql, boolean todos) {
		sql.appendSql("     TGFCAB.CODPARC, ");
		sql.appendSql("     TGFPAR.NOMEPARC, ");
		sql.appendSql("     TGFPAR.RAZAOSOCIAL ");

		// Note columns come from TSIEMP and TGFVEN, which the caller joins only when the same flag
		// is true.
		if (todos) {
			sql.appendSql("    ,TGFCAB.NUNOTA, ");
			sql.appendSql("     TGFCAB.CODEMP, ");
			sql.appendSql("     TSIEMP.NOMEFANTASIA, ");
			sql.appendSql("     TGFCAB.CODVEND, ");
			sql.appendSql("     TGFVEN.APELIDO, ");
			sql.appendSql("     /* ${DATANOTA} */, ");
			sql.appendSql("     TGFCAB.CODTIPOPER, ");
			sql.appendSql("     TGFTOP.DESCROPER ");
		}
	}
}
