/*
 * Builds and runs native SQL over invoice headers (TGFCAB) and operation types (TGFTOP) to feed
 * dashboard charts of sales, purchases and their returns. Every public get...Acumuladas overload
 * ends in one processaGrafico, which chooses the side through a sign value (-1 sales, 1 purchases,
 * null both), sums values per date and hands the rows to GerenteOnLineHelper to build series by
 * the requested grouping. processaGraficoParceiros builds a per-partner ranking, or a per-note
 * list, for one side. Both read the date-column parameters, the user's GerenteOnLineConfig and
 * saved custom filters, and widen the period end to the last second of its day. Any exception is
 * printed, and an empty or partially filled list is returned.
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

/**
 * Stateless holder of static query builders; the only shared state is the two sign constants
 * below, which are compared with TGFTOP.GOLSINAL.
 */
public class CompraVendaGadgetHelper {
	
	/**
	 * Sign that marks sales rows in TGFTOP.GOLSINAL; passing it as golSinal limits processaGrafico
	 * to the sales side.
	 */
	private static BigDecimal GOLSINAL_VENDA = BigDecimal.ONE.negate();
	/**
	 * Sign that marks purchase rows in TGFTOP.GOLSINAL; passing it as golSinal limits
	 * processaGrafico to the purchase side.
	 */
	private static BigDecimal GOLSINAL_COMPRA = BigDecimal.ONE;

	/**
	 * Sales-only series with returns not deducted ("N") and no quick filters.
	 */
	public static Collection<Object[]> getVendasDevolucoesAcumuladas(final JdbcWrapper jdbc, final BigDecimal codUsu, final Timestamp periodoInicial,
			final Timestamp periodoFinal, String agrupamento) {
		return processaGrafico(jdbc, codUsu, periodoInicial, periodoFinal, agrupamento, "N", GOLSINAL_VENDA);
	}
	
	public static Collection<Object[]> getVendasDevolucoesAcumuladas(final JdbcWrapper jdbc, final BigDecimal codUsu, final Timestamp periodoInicial,
			final Timestamp periodoFinal, String agrupamento, String deduzirDevolucoes) {
		return processaGrafico(jdbc, codUsu, periodoInicial, periodoFinal, agrupamento, deduzirDevolucoes, GOLSINAL_VENDA);
	}

	/**
	 * Sales-only series with every quick filter; a null filter string leaves that filter out.
	 */
	public static Collection<Object[]> getVendasDevolucoesAcumuladas(final JdbcWrapper jdbc, final BigDecimal codUsu, final Timestamp periodoInicial,
			final Timestamp periodoFinal, String agrupamento, String deduzirDevolucoes, String CRs,
			String TOPs, String cidades, String estados, String empresas,
			String vendedores, String gerentes, String naturezas, String produtos,
			String grupoProdutos, String parceiros, String projetos, String regioesVenda, String marcas) {
		return processaGrafico(jdbc, codUsu, periodoInicial, periodoFinal, agrupamento, deduzirDevolucoes,
				GOLSINAL_VENDA, CRs, TOPs, cidades, estados, empresas, vendedores,
				gerentes, naturezas, produtos, grupoProdutos, parceiros, projetos,
				regioesVenda, marcas);
	}	

	/**
	 * Purchase-only series with returns not deducted ("N") and no quick filters.
	 */
	public static Collection<Object[]> getComprasDevolucoesAcumuladas(final JdbcWrapper jdbc, final BigDecimal codUsu, final Timestamp periodoInicial,
			final Timestamp periodoFinal, String agrupamento) {
		return processaGrafico(jdbc, codUsu, periodoInicial, periodoFinal, agrupamento, "N", GOLSINAL_COMPRA);
	}
	
	public static Collection<Object[]> getComprasDevolucoesAcumuladas(final JdbcWrapper jdbc, final BigDecimal codUsu, final Timestamp periodoInicial,
			final Timestamp periodoFinal, String agrupamento, String deduzirDevolucoes) {
		return processaGrafico(jdbc, codUsu, periodoInicial, periodoFinal, agrupamento, deduzirDevolucoes, GOLSINAL_COMPRA);
	}
	
	public static Collection<Object[]> getComprasDevolucoesAcumuladas(final JdbcWrapper jdbc, final BigDecimal codUsu, final Timestamp periodoInicial,
			final Timestamp periodoFinal, String agrupamento, String deduzirDevolucoes, String CRs,
			String TOPs, String cidades, String estados, String empresas,
			String vendedores, String gerentes, String naturezas, String produtos,
			String grupoProdutos, String parceiros, String projetos, String regioesVenda, String marcas) {
		return processaGrafico(jdbc, codUsu, periodoInicial, periodoFinal, agrupamento, deduzirDevolucoes,
				GOLSINAL_COMPRA, CRs, TOPs, cidades, estados, empresas, vendedores,
				gerentes, naturezas, produtos, grupoProdutos, parceiros, projetos,
				regioesVenda, marcas);
	}
	
	/**
	 * Passes a null sign, so the query returns separate VLRVENDA and VLRCOMPRA columns for both
	 * sides instead of VALOR/DEVOLUCAO.
	 */
	public static Collection<Object[]> getComprasVendasAcumuladas(final JdbcWrapper jdbc, final BigDecimal codUsu, final Timestamp periodoInicial, final Timestamp periodoFinal, String agrupamento, String deduzirDevolucoes) {
		return processaGrafico(jdbc, codUsu, periodoInicial, periodoFinal, agrupamento, deduzirDevolucoes, null);
	}
	
	public static Collection<Object[]> getComprasVendasAcumuladas(final JdbcWrapper jdbc, final BigDecimal codUsu, final Timestamp periodoInicial,
			final Timestamp periodoFinal, String agrupamento, String deduzirDevolucoes, String CRs,
			String TOPs, String cidades, String estados, String empresas,
			String vendedores, String gerentes, String naturezas, String produtos,
			String grupoProdutos, String parceiros, String projetos, String regioesVenda, String marcas) {
		return processaGrafico(jdbc, codUsu, periodoInicial, periodoFinal, agrupamento, deduzirDevolucoes,
				null, CRs, TOPs, cidades, estados, empresas, vendedores,
				gerentes, naturezas, produtos, grupoProdutos, parceiros, projetos,
				regioesVenda, marcas);
	}

	/**
	 * Fills all thirteen quick filters with null so that no extra tables or filter clauses are
	 * added.
	 */
	private static Collection<Object[]> processaGrafico(final JdbcWrapper jdbc, final BigDecimal codUsu, final Timestamp periodoInicial,
			final Timestamp periodoFinal, String agrupamento, String deduzirDevolucoes, final BigDecimal golSinal) {
		return processaGrafico(jdbc, codUsu, periodoInicial, periodoFinal, agrupamento, deduzirDevolucoes,
				golSinal, null, null, null, null, null, null,
				null, null, null, null, null, null, null, null);
	}

	private static Collection<Object[]> processaGrafico(final JdbcWrapper jdbc, final BigDecimal codUsu, final Timestamp periodoInicial,
			Timestamp periodoFinal, String agrupamento, String deduzirDevolucoes, final BigDecimal golSinal, String CRs,
			String TOPs, String cidades, String estados, String empresas,
			String vendedores, String gerentes, String naturezas, String produtos,
			String grupoProdutos, String parceiros, String projetos, String regioesVenda, String marcas) {


		// Stays empty if anything below throws, because it is reassigned only by the last
		// statement of the try block.
		Collection<Object[]> result = new ArrayList<Object[]>();
		try {		
			// Each parameter is an index into GerenteOnLineHelper.TipoData.values() that chooses
			// which date column a side is dated by; a missing parameter or an out-of-range index
			// throws and the method returns the empty list.
			int valueParaTipoDataCompra = ((BigDecimal)MGECoreParameter.getParameter("com.gol.data.compra")).intValue();
			int valueParaTipoDataDevCompra = ((BigDecimal)MGECoreParameter.getParameter("com.gol.data.dev.compra")).intValue();
			int valueParamTipoDataVenda = ((BigDecimal)MGECoreParameter.getParameter("com.gol.data.venda")).intValue();
			int valueParamTipoDataDevVenda = ((BigDecimal)MGECoreParameter.getParameter("com.gol.data.dev.venda")).intValue();
			
			GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
			
			StringBuffer sbValor = new StringBuffer();
			// With a product, product-group or brand filter the value is taken per item and scaled
			// by a VGFCAB index, otherwise it comes from the header total; for example without the
			// product filter, with somaOutros and no retained tax, the text becomes
			// "(TGFCAB.VLRNOTA + TGFCAB.VLROUTROS )".
			if(GerenteOnLineHelper.temFiltroPorProduto(produtos, grupoProdutos, marcas)) {
				sbValor.append("(TGFITE.VLRTOT - TGFITE.VLRDESC - TGFITE.VLRREPRED + TGFITE.VLRSUBST + TGFITE.VLRIPI)");
				
				if(config.isConsideraImpostoRetidoNota()) {
					// Wraps the item sum so it reads "((...)* VCA.INDITENSBRUTO)", multiplying the
					// whole item value and not just its last term.
					sbValor.insert(0, "(").append("* VCA.INDITENSBRUTO)");
				} else {
					sbValor.insert(0, "(").append("* VCA.INDITENS)");
				}
			} else {
				sbValor.append("(TGFCAB.VLRNOTA");
				
				if(config.isSomaOutros()) {
					sbValor.append(" + TGFCAB.VLROUTROS ");
				}
				
				if(config.isConsideraImpostoRetidoNota()) {
					// Uses IMN.TOTIMP, which exists only through the LEFT JOIN added further down
					// under the same condition (retained tax considered and no product filter).
					sbValor.append("- nullValue(IMN.TOTIMP,0) + (CASE IRFRETIDO WHEN 'S' THEN TGFCAB.VLRINSS ELSE 0 END) + TGFCAB.VLRIRF + (CASE ISSRETIDO WHEN 'S' THEN TGFCAB.VLRISS ELSE 0 END)");
				}
				
				sbValor.append(")");
			}
			
			
			// Sale and sale-return dates are used as configured; purchase dates are always wrapped
			// in onlyDate, so grouping is by day.
			String dataVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParamTipoDataVenda]);
			String dataDevVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParamTipoDataDevVenda]);
			String dataCompra = "onlyDate(" + GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParaTipoDataCompra]) + ")";
			String dataDevCompra = "onlyDate(" + GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParaTipoDataDevCompra]) + ")";
			
			// Only the invoicing date column is reduced to a plain date for sales; other
			// configured sales date columns are grouped as stored.
			if("TGFCAB.DTFATUR".equals(dataVenda)) {
				dataVenda = "onlyDate("+dataVenda+")";
			}
			
			if("TGFCAB.DTFATUR".equals(dataCompra)) {
				dataCompra = "onlyDate("+dataCompra+")";
			}
			
			NativeSql natSql = new NativeSql(jdbc);
			natSql.appendSql(" SELECT ");
			natSql.appendSql("   CASE TGFTOP.GOLSINAL ");
			// The DATA column picks the date by the row's sign: purchase-only uses return-purchase
			// and purchase dates, null (both sides) uses sale and purchase dates, and sales-only
			// uses sale and return-sale dates; the GROUP BY below repeats exactly these three
			// branches.
			if(golSinal != null && golSinal.intValue() != GOLSINAL_VENDA.intValue()) {
				natSql.appendSql("     WHEN -1 THEN ").appendSql(dataDevCompra);
				natSql.appendSql("     WHEN 1 THEN ").appendSql(dataCompra);
			}  else if (golSinal == null) {
				natSql.appendSql("     WHEN -1 THEN ").appendSql(dataVenda);
				natSql.appendSql("     WHEN 1 THEN ").appendSql(dataCompra);
			} else {
				natSql.appendSql("     WHEN -1 THEN ").appendSql(dataVenda);
				natSql.appendSql("     WHEN 1 THEN ").appendSql(dataDevVenda);
			}
			natSql.appendSql("     END AS DATA, ");
			
			
			// With one side chosen, the sum is split by GOLDEV into DEVOLUCAO (-1 rows) and VALOR
			// (1 rows), so returns are reported beside, not inside, the value.
			if(golSinal != null) {
				natSql.appendSql("   SUM(CASE TGFTOP.GOLDEV ");
				natSql.appendSql("     WHEN -1 THEN ").appendSql(sbValor.toString());
				natSql.appendSql("     WHEN 1 THEN 0 ");
				natSql.appendSql("     END) AS DEVOLUCAO, ");
				natSql.appendSql("   SUM(CASE TGFTOP.GOLDEV ");
				natSql.appendSql("     WHEN -1 THEN 0 ");
				natSql.appendSql("     WHEN 1 THEN ").appendSql(sbValor.toString());
				natSql.appendSql("     END) AS VALOR ");
			} else {
				// For both sides, deduzirDevolucoes "S" multiplies each value by GOLDEV so returns
				// count negatively: a sale of 100 and a sale return of 30 give VLRVENDA = 100 +
				// (-30) = 70; with any other flag value only GOLDEV = 1 rows are selected below.
				natSql.appendSql("   SUM(CASE TGFTOP.GOLSINAL ");
				natSql.appendSql("     WHEN -1 THEN ").appendSql(sbValor.toString()).appendSql("S".equals(deduzirDevolucoes)?"* TGFTOP.GOLDEV ":"");
				natSql.appendSql("     WHEN 1 THEN 0 ");
				natSql.appendSql("     END) AS VLRVENDA, ");
				natSql.appendSql("   SUM(CASE TGFTOP.GOLSINAL ");
				natSql.appendSql("     WHEN -1 THEN 0 ");
				natSql.appendSql("     WHEN 1 THEN ").appendSql(sbValor.toString()).appendSql("S".equals(deduzirDevolucoes)?"* TGFTOP.GOLDEV ":"");
				natSql.appendSql("     END) AS VLRCOMPRA ");
			}
			
			natSql.appendSql(" FROM ");
			natSql.appendSql("   TGFCAB ");
			
			// VGFCAB supplies INDITENS and INDITENSBRUTO for the item-level value expression.
			natSql.appendSql(" INNER JOIN VGFCAB VCA ON (TGFCAB.NUNOTA = VCA.NUNOTA ) ");
			
			if(config.isConsideraImpostoRetidoNota() && !GerenteOnLineHelper.temFiltroPorProduto(produtos, grupoProdutos, marcas)) {
				natSql.appendSql(" LEFT JOIN (SELECT NUNOTA, SUM(IMN.VALOR * IMN.TIPIMP) TOTIMP FROM TGFIMN IMN GROUP BY NUNOTA) IMN ON (IMN.NUNOTA = TGFCAB.NUNOTA) ");
			}
			
			natSql.appendSql("  , TGFTOP ");
			// Marker left in the SQL text for the quick-filter helper; extra tables below are
			// appended after it.
			natSql.appendSql("/* ${tabelas} */");
			
			// Each extra table is listed only when a filter that needs it was given: items and
			// products for product, group or brand filters, partners for city, state or
			// sales-region filters, and cities only for state filters.
			if(GerenteOnLineHelper.temFiltroPorProduto(produtos, grupoProdutos, marcas)) {
				natSql.appendSql(", TGFITE");
			}
			
			if(grupoProdutos != null || marcas != null) {
				natSql.appendSql(", TGFPRO");
			}
			
			if(cidades != null || estados != null || regioesVenda != null) {
				natSql.appendSql(", TGFPAR ");
			}
			
			if(estados != null) {
				natSql.appendSql(", TSICID ");
			}
			
			natSql.appendSql(" WHERE TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER ");
			natSql.appendSql("   AND TGFCAB.DHTIPOPER = TGFTOP.DHALTER ");
			// Return rows (GOLDEV = -1) are read when they are being deducted or when a single
			// side is charted, since that mode reports them in DEVOLUCAO.
			if("S".equals(deduzirDevolucoes) || golSinal != null) {
				natSql.appendSql("   AND (TGFTOP.GOLDEV = 1 OR TGFTOP.GOLDEV = -1) ");
			}  else {
				natSql.appendSql("   AND TGFTOP.GOLDEV = 1 ");
			}
			natSql.appendSql("   AND (TGFTOP.GOLSINAL = -1 OR TGFTOP.GOLSINAL = 1) ");
			natSql.appendSql("   AND TGFCAB.STATUSNOTA = 'L' ");
					
			// {DATADEV} dates the -1 sign rows and {DATA} the 1 sign rows; both placeholders are
			// swapped in the buffer right after this append, using the same three-way choice as
			// the DATA column.
			natSql.appendSql(" AND ((TGFTOP.GOLSINAL = -1 AND {DATADEV} BETWEEN :PERIODO.INI AND :PERIODO.FIN) OR (TGFTOP.GOLSINAL = 1 AND {DATA} BETWEEN :PERIODO.INI AND :PERIODO.FIN))");
			if(golSinal != null && golSinal.intValue() != GOLSINAL_VENDA.intValue()) {
				StringUtils.replaceString("{DATADEV}", dataDevCompra, natSql.getSqlBuf(), true);
				StringUtils.replaceString("{DATA}", dataCompra, natSql.getSqlBuf(), true);
			}  else if (golSinal == null) {
				StringUtils.replaceString("{DATADEV}", dataVenda, natSql.getSqlBuf(), true);
				StringUtils.replaceString("{DATA}", dataCompra, natSql.getSqlBuf(), true);
			} else {
				StringUtils.replaceString("{DATADEV}", dataVenda, natSql.getSqlBuf(), true);
				StringUtils.replaceString("{DATA}", dataDevVenda, natSql.getSqlBuf(), true);
			}
			
			if(golSinal != null) {
				// Restricts rows to the chosen side; the value bound is the same BigDecimal that
				// selected the branches above.
				natSql.appendSql("   AND TGFTOP.GOLSINAL = :VLRGOLSINAL ");
				natSql.setNamedParameter("VLRGOLSINAL", golSinal);
			}
			
			/**
			 * BEGIN - POSSIBILITA ALTERACAO NA CLASUSULA WHERE DO FILTRO ATRAVEZ DE CONFIGURACAO PARAMETRICA NO GERENTE ONLINE
			 */
			
			Map<String, String> manualAlias = new HashMap<String, String>();
			manualAlias.put("CabecalhoNota", "TGFCAB");
			manualAlias.put("TipoOperacao", "TGFTOP");
			
			// A side's saved filter is loaded only when that side is charted; the other stays null
			// and is still passed to adicionarFiltroPersonalizado.
			EntityDAO.CompiledCriteria filtroVenda = null;
			EntityDAO.CompiledCriteria filtroCompra = null;
			if(golSinal == null || golSinal.intValue() == GOLSINAL_VENDA.intValue()) {
				filtroVenda = config.loadFilter("_filtro.vendas", manualAlias);
			}
			if(golSinal == null || golSinal.intValue() == GOLSINAL_COMPRA.intValue()) {
				filtroCompra = config.loadFilter("_filtro.compras", manualAlias);
			}
			
			// Sales rows must satisfy the saved sales filter and purchase rows the saved purchase
			// filter, while any return row passes this group through the last OR.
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
			
			// When returns are deducted, a second group applies the saved return filters by side
			// and lets every GOLDEV = 1 row through.
			if("S".equals(deduzirDevolucoes)) {
				
				EntityDAO.CompiledCriteria filtroDevVenda = null;
				EntityDAO.CompiledCriteria filtroDevCompra = null;
				if(golSinal == null || golSinal.intValue() == GOLSINAL_VENDA.intValue()) {
					filtroDevVenda = config.loadFilter("_filtro.devVendas", manualAlias);
				}
				if(golSinal == null || golSinal.intValue() == GOLSINAL_COMPRA.intValue()) {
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
			
			/**
			 * END
			 */
			
			GerenteOnLineHelper.adicionarFiltroRapidoGOL(natSql, false, false, CRs,
					TOPs, cidades, estados, empresas,
					vendedores, gerentes, naturezas, produtos,
					grupoProdutos, parceiros, projetos, regioesVenda, marcas);
			
			// Further narrows header rows through the certification filter for the configured
			// user.
			GerenteOnLineHelper.adicionarFiltroCentalCertificacao(natSql,"TGFCAB", config.getUserID());
			
			// Must stay identical to the DATA expression in the SELECT, since the grouped
			// expression and the selected one have to match for the query to run.
			natSql.appendSql(" GROUP BY CASE TGFTOP.GOLSINAL ");
			if(golSinal != null && golSinal.intValue() != GOLSINAL_VENDA.intValue()) {
				natSql.appendSql("     WHEN -1 THEN ").appendSql(dataDevCompra);
				natSql.appendSql("     WHEN 1 THEN ").appendSql(dataCompra);
			}  else if (golSinal == null) {
				natSql.appendSql("     WHEN -1 THEN ").appendSql(dataVenda);
				natSql.appendSql("     WHEN 1 THEN ").appendSql(dataCompra);
			} else {
				natSql.appendSql("     WHEN -1 THEN ").appendSql(dataVenda);
				natSql.appendSql("     WHEN 1 THEN ").appendSql(dataDevVenda);
			}
			natSql.appendSql("     END ");
			// Orders by the DATA column, so rows reach the accumulation helpers in date order.
			natSql.appendSql(" ORDER BY 1");
				

			// Done after the SQL text is built and before binding, so the bound end covers the
			// whole last day.
			periodoFinal = ajustarDataFim(periodoFinal);
			
			natSql.setNamedParameter("PERIODO.INI", periodoInicial);
			natSql.setNamedParameter("PERIODO.FIN", periodoFinal);

			ResultSet rs = natSql.executeQuery();
			
			Collection<Object[]> colecaoResultados = GerenteOnLineHelper.getCollectionFromResultSet(rs);
			
			// Builds the accumulated series from the raw per-date rows for the chosen grouping;
			// the next call adds the non-accumulated values using those same rows and bounds.
			Map<String, Object[]> colAcumulados = GerenteOnLineHelper.montaDadosAcumulados(colecaoResultados, periodoInicial, periodoFinal, agrupamento);
			
			result = GerenteOnLineHelper.adicionaDadosNaoAcumulados(colecaoResultados, colAcumulados, periodoInicial, periodoFinal, agrupamento);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static Collection<Object[]> processaGraficoParceiros(final JdbcWrapper jdbc, final Timestamp periodoInicial,
			final Timestamp periodoFinal, String tipo, String deduzirDevolucoes, boolean todos, boolean somenteDevolucoes) {
		return processaGraficoParceiros(jdbc, periodoInicial, periodoFinal, tipo, deduzirDevolucoes, todos,
				somenteDevolucoes, null, null, null, null, null, null, null,
				null, null, null, null, null, null, null, null);
	}

	/**
	 * Passes a null partner code, so no single-partner restriction is added.
	 */
	public static Collection<Object[]> processaGraficoParceiros(final JdbcWrapper jdbc, final Timestamp periodoInicial,
			final Timestamp periodoFinal, String tipo, String deduzirDevolucoes, boolean retornarNotas, boolean somenteDevolucoes,
			String CRs, String TOPs, String cidades, String estados,
			String empresas, String vendedores, String gerentes,
			String naturezas, String produtos, String grupoProdutos,
			String parceiros, String projetos, String regioesVenda, String marcas) {
		return processaGraficoParceiros(jdbc, periodoInicial, periodoFinal, tipo, deduzirDevolucoes, retornarNotas,
				somenteDevolucoes, null, CRs, TOPs, cidades, estados, empresas,
				vendedores, gerentes, naturezas, produtos, grupoProdutos, parceiros,
				projetos, regioesVenda, marcas);
	}

	/**
	 * tipo "V" means sales (sign -1); any other value, including null, is treated as purchases
	 * (sign 1).
	 */
	public static Collection<Object[]> processaGraficoParceiros(final JdbcWrapper jdbc, final Timestamp periodoInicial,
			Timestamp periodoFinal, String tipo, String deduzirDevolucoes, boolean retornarNotas, boolean somenteDevolucoes, BigDecimal codParc,
			String CRs, String TOPs, String cidades, String estados,
			String empresas, String vendedores, String gerentes,
			String naturezas, String produtos, String grupoProdutos,
			String parceiros, String projetos, String regioesVenda,
			String marcas) {
		Collection<Object[]> result = new ArrayList<Object[]>();
		try {
			boolean ehVenda = "V".equals(tipo);
			
			int valueParaTipoDataCompra = ((BigDecimal)MGECoreParameter.getParameter("com.gol.data.compra")).intValue();
			int valueParaTipoDataDevCompra = ((BigDecimal)MGECoreParameter.getParameter("com.gol.data.dev.compra")).intValue();
			int valueParamTipoDataVenda = ((BigDecimal)MGECoreParameter.getParameter("com.gol.data.venda")).intValue();
			int valueParamTipoDataDevVenda = ((BigDecimal)MGECoreParameter.getParameter("com.gol.data.dev.venda")).intValue();
			
			// Unlike processaGrafico, configuration comes from the current authenticated user
			// rather than a user code argument.
			GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(AuthenticationInfo.getCurrent().getUserID());
			
			String dataVenda = "onlyDate(" + GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParamTipoDataVenda]) + ")";
			String dataDevVenda = "onlyDate(" + GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParamTipoDataDevVenda]) + ")";
			String dataCompra = "onlyDate(" + GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParaTipoDataCompra]) + ")";
			String dataDevCompra = "onlyDate(" + GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParaTipoDataDevCompra]) + ")";

			NativeSql natSql = new NativeSql(jdbc);
			natSql.appendSql(" SELECT ");
			// The grouped query runs as subquery CABTOP so the outer level can sort by the TOTAL
			// alias.
			natSql.appendSql("   CABTOP.* ");
			natSql.appendSql(" FROM ");
			natSql.appendSql("  (SELECT ");
			
			adicionaCamposQuery(natSql, retornarNotas);
			
			// Fills the DATANOTA marker written by adicionaCamposQuery with an aliased CASE on
			// GOLDEV; when notes are not requested no marker exists and nothing changes. It must
			// run before the GROUP BY copy is appended, because that copy needs the same CASE
			// without the alias.
			if(ehVenda) {
				StringUtils.replaceString("/* ${DATANOTA} */", " CASE TGFTOP.GOLDEV WHEN -1 THEN " + dataDevVenda + " WHEN 1 THEN " + dataVenda + " END AS DATANOTA " , natSql.getSqlBuf(), true);
			} else {
				StringUtils.replaceString("/* ${DATANOTA} */", " CASE TGFTOP.GOLDEV WHEN -1 THEN " + dataDevCompra + " WHEN 1 THEN " + dataCompra + " END AS DATANOTA " , natSql.getSqlBuf(), true);
			}

			if(retornarNotas) {
				// Per-note mode sums the header value, optionally with VLROUTROS and times GOLDEV
				// when deducting, and reports retained taxes apart as VLRRETIDO.
				natSql.appendSql("     ,").appendSql(config.isSomaOutros()?"SUM((TGFCAB.VLRNOTA + TGFCAB.VLROUTROS) ":"SUM(TGFCAB.VLRNOTA ").appendSql("S".equals(deduzirDevolucoes)?" * TGFTOP.GOLDEV":"").appendSql(") AS TOTAL ");
				natSql.appendSql(", SUM( nullValue(IMN.TOTIMP,0) + (CASE IRFRETIDO WHEN 'S' THEN TGFCAB.VLRINSS ELSE 0 END) + TGFCAB.VLRIRF + (CASE ISSRETIDO WHEN 'S' THEN TGFCAB.VLRISS ELSE 0 END) ) VLRRETIDO ");
			} else {
				if(!GerenteOnLineHelper.temFiltroPorProduto(produtos, grupoProdutos, marcas)) {
					natSql.appendSql("     ,").appendSql(config.isSomaOutros() ? "SUM((TGFCAB.VLRNOTA + TGFCAB.VLROUTROS) " : "SUM(TGFCAB.VLRNOTA ");
					
					if(config.isConsideraImpostoRetidoNota()) {
						//Remove impostos Retidos do valor da Nota: INSS, IRF ou ISS
						natSql.appendSql(" + nullValue(IMN.TOTIMP,0) + (CASE IRFRETIDO WHEN 'S' THEN TGFCAB.VLRINSS ELSE 0 END) + TGFCAB.VLRIRF + (CASE ISSRETIDO WHEN 'S' THEN TGFCAB.VLRISS ELSE 0 END)  ");
					}
					
					natSql.appendSql("S".equals(deduzirDevolucoes)?" * TGFTOP.GOLDEV":"").appendSql(") AS TOTAL ");
				} else {
					// With a product filter, TOTAL is built from item values scaled by the VGFCAB
					// index instead of from the header.
					natSql.appendSql("     ,").appendSql("SUM((TGFITE.VLRTOT - TGFITE.VLRDESC + TGFITE.VLRIPI + TGFITE.VLRSUBST)");
					if(config.isConsideraImpostoRetidoNota()) {
						natSql.appendSql("* VCA.INDITENSBRUTO ");
					} else {
						natSql.appendSql("* VCA.INDITENS ");
					}
					natSql.appendSql("S".equals(deduzirDevolucoes)?" * TGFTOP.GOLDEV":"").appendSql(") AS TOTAL ");
				}
			}
			
			natSql.appendSql("   FROM ");
			natSql.appendSql("     TGFCAB ");
			
			// The tax subquery here is negated and joined whenever header values are used; VGFCAB
			// is joined only for item-level totals, the one case that reads VCA.
			if (retornarNotas || !GerenteOnLineHelper.temFiltroPorProduto(produtos, grupoProdutos, marcas)) {
				natSql.appendSql(" LEFT JOIN (SELECT NUNOTA, SUM(IMN.VALOR * IMN.TIPIMP) * (-1) TOTIMP FROM TGFIMN IMN GROUP BY NUNOTA) IMN ON (IMN.NUNOTA = TGFCAB.NUNOTA) ");
			} else {
				natSql.appendSql(" INNER JOIN VGFCAB VCA ON (TGFCAB.NUNOTA = VCA.NUNOTA ) ");
			}
			
			natSql.appendSql(" ,TGFTOP, ");
			natSql.appendSql(" TGFPAR ");
			
			// Company and seller tables are needed only for the name columns of per-note mode;
			// their join conditions are added to the WHERE below under the same flag.
			if(retornarNotas) {
				natSql.appendSql(" ,TGFVEN, ");
				natSql.appendSql(" TSIEMP ");
			}
			
			if(GerenteOnLineHelper.temFiltroPorProduto(produtos, grupoProdutos, marcas) && !retornarNotas) {
				natSql.appendSql(", TGFITE");
			}
			
			if(!retornarNotas && (grupoProdutos != null || marcas != null)) {
				natSql.appendSql(", TGFPRO");
			}
			
			if(estados != null) {
				natSql.appendSql(", TSICID ");
			}
			
			natSql.appendSql("/* ${tabelas} */");
			
			/*Condicoes comuns*/
			natSql.appendSql("   WHERE TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER ");
			natSql.appendSql("     AND TGFCAB.DHTIPOPER = TGFTOP.DHALTER ");
			natSql.appendSql("     AND (TGFTOP.GOLDEV = 1 OR TGFTOP.GOLDEV = -1) ");
			// Bound to -1 for sales and 1 for purchases just before execution.
			natSql.appendSql("     AND TGFTOP.GOLSINAL = :GOLSINAL ");
			natSql.appendSql("     AND TGFCAB.STATUSNOTA = 'L' ");
			natSql.appendSql("     AND TGFCAB.CODPARC = TGFPAR.CODPARC ");
			
			if(retornarNotas) {
				natSql.appendSql("     AND TGFCAB.CODEMP = TSIEMP.CODEMP ");
				natSql.appendSql("     AND TGFCAB.CODVEND = TGFVEN.CODVEND ");
			}
			
			natSql.appendSql("     AND ");
			
			// The date column that filters the period: sales use the return-sale date only for
			// returns-only queries; purchases use the purchase date when tipo is "C", or when
			// returns are neither isolated nor deducted, and the return-purchase date otherwise.
			if(ehVenda) {
				if(somenteDevolucoes) {
					natSql.appendSql(dataDevVenda);					
				} else {
					natSql.appendSql(dataVenda);					
				}
			} else {
				if("C".equals(tipo) || (!somenteDevolucoes && "N".equals(deduzirDevolucoes))) {
					natSql.appendSql(dataCompra);					
				} else {
					natSql.appendSql(dataDevCompra);					
				}
			}
			
			// Both bounds are inclusive; the end is moved to 23:59:59 of its day before binding.
			natSql.appendSql(" >= :PERIODOINICIAL ");
			natSql.appendSql(" AND ");
			
			if(ehVenda) {
				if(somenteDevolucoes) {
					natSql.appendSql(dataDevVenda);					
				} else {
					natSql.appendSql(dataVenda);					
				}
			} else {
				if("C".equals(tipo) || (!somenteDevolucoes && "N".equals(deduzirDevolucoes))) {
					natSql.appendSql(dataCompra);					
				} else {
					natSql.appendSql(dataDevCompra);					
				}
			}
			
			natSql.appendSql(" <= :PERIODOFINAL ");
			
			// Returns-only keeps GOLDEV = -1 rows; with "N" and not returns-only only GOLDEV = 1
			// rows remain, and in any other case both kinds stay in.
			if(somenteDevolucoes) {
				natSql.appendSql(" AND TGFTOP.GOLDEV = -1 ");
			}
			
			if(!somenteDevolucoes && "N".equals(deduzirDevolucoes)) {
				natSql.appendSql(" AND TGFTOP.GOLDEV = 1 ");
			}

			/**
			 * BEGIN - POSSIBILITA ALTERACAO NA CLASUSULA WHERE DO FILTRO ATRAVEZ DE CONFIGURACAO PARAMETRICA NO GERENTE ONLINE
			 */
			
			Map<String, String> manualAlias = new HashMap<String, String>();
			manualAlias.put("CabecalhoNota", "TGFCAB");
			manualAlias.put("TipoOperacao", "TGFTOP");
			
			// Both saved side filters are always loaded here, even though the sign filter above
			// already keeps just one side.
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
			
			if("S".equals(deduzirDevolucoes)) {
				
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
			
			/**
			 * END
			 */
			
			GerenteOnLineHelper.adicionarFiltroRapidoGOL(natSql, retornarNotas, false, CRs,
					TOPs, cidades, estados, empresas,
					vendedores, gerentes, naturezas, produtos,
					grupoProdutos, parceiros, projetos, regioesVenda, marcas);
			
			// A null code or -1 means every partner; the same test guards the binding below so the
			// :CODPARC parameter exists exactly when it is used.
			if(codParc != null && codParc.intValue() != -1) {
				natSql.appendSql(" AND TGFCAB.CODPARC = :CODPARC ");
			}
			
			GerenteOnLineHelper.adicionarFiltroCentalCertificacao(natSql, "TGFCAB", config.getUserID());
			
			// Groups by the same columns that were selected, so per-note mode gives one row per
			// note and the other mode one row per partner.
			natSql.appendSql(" GROUP BY ");
			adicionaCamposQuery(natSql, retornarNotas);
			
			// By now the SELECT marker has been replaced, so only the GROUP BY marker remains and
			// receives the CASE without alias.
			if(ehVenda) {
				StringUtils.replaceString("/* ${DATANOTA} */", " CASE TGFTOP.GOLDEV WHEN -1 THEN " + dataDevVenda + " WHEN 1 THEN " + dataVenda + " END " , natSql.getSqlBuf(), true);
			} else {
				StringUtils.replaceString("/* ${DATANOTA} */", " CASE TGFTOP.GOLDEV WHEN -1 THEN " + dataDevCompra + " WHEN 1 THEN " + dataCompra + " END " , natSql.getSqlBuf(), true);
			}
			
			natSql.appendSql(" ) CABTOP ORDER BY TOTAL DESC ");

			periodoFinal = ajustarDataFim(periodoFinal);
			
			natSql.setNamedParameter("PERIODOINICIAL", periodoInicial);
			natSql.setNamedParameter("PERIODOFINAL", periodoFinal);
			
			if(ehVenda) {				
				natSql.setNamedParameter("GOLSINAL", BigDecimal.ONE.negate());
			} else {
				natSql.setNamedParameter("GOLSINAL", BigDecimal.ONE);
			}
			
			if(codParc != null && codParc.intValue() != -1) {
				natSql.setNamedParameter("CODPARC", codParc);
			}

			ResultSet rs = natSql.executeQuery();
			
			// A value of zero shows the partner's NOMEPARC; null or any other value shows
			// RAZAOSOCIAL.
			BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
			
			String parceiroNormalized = null;
			int countParceiros = 0;
			BigDecimal totalGeral = BigDecimal.ZERO;
			while(rs.next()) {
				if(nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0) {
					// Angle brackets are swapped for the HTML entities &lsaquo; and &rsaquo;
					// before the name is returned.
					parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("NOMEPARC")).replaceAll("<", "&lsaquo;").replaceAll(">","&rsaquo;");	
				} else {
					parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL")).replaceAll("<", "&lsaquo;").replaceAll(">","&rsaquo;");
				}
				
				if(retornarNotas) {
					// Per-note rows have 13 elements in this fixed order; callers read them by
					// position.
					result.add(new Object[]{
							rs.getBigDecimal("NUNOTA"),
							rs.getBigDecimal("NUMNOTA"),
							rs.getTimestamp("DATANOTA"),
							rs.getBigDecimal("TOTAL"),
							rs.getBigDecimal("VLRRETIDO"),
							rs.getBigDecimal("CODPARC"),
							parceiroNormalized,
							rs.getBigDecimal("CODEMP"),
							rs.getString("NOMEFANTASIA"),
							rs.getBigDecimal("CODVEND"),
							rs.getString("APELIDO"),
							rs.getBigDecimal("CODTIPOPER"),
							rs.getString("DESCROPER")});
				} else {
					
					//adiciona somente os 10 primeiros parceiros
					if (countParceiros < 10) {	
						// Rows arrive ordered by TOTAL descending, so these are the ten largest
						// partners; each holds code, name, total and a grand-total slot.
						result.add(new Object[] {
								rs.getBigDecimal("CODPARC"),
								parceiroNormalized,
								rs.getBigDecimal("TOTAL"),
								// total geral, preenchido abaixo quando ha mais de 10 parceiros
								BigDecimal.ZERO});
					}
					
					// Every partner row is added to the grand total, including those past the
					// tenth.
					totalGeral = totalGeral.add(rs.getBigDecimal("TOTAL"));
					
					countParceiros++;
				}
			}

			
			// The grand total is written only when there were more than ten partners; with ten or
			// fewer the slot stays zero. For 12 partners, the 10 returned rows each get the sum of
			// all 12 totals.
			if(!retornarNotas && countParceiros > 10) {
				for (Object[] r : result) {
					//informa o total geral de todos os parceiros em cada registro
					r[3] = totalGeral; 
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Moves a timestamp to the last second of its day in the JVM's default time zone: time is
	 * reset to midnight, one day is added and one second subtracted, so 14:30:12 becomes 23:59:59
	 * of the same day; milliseconds are not reset and carry over. A null argument throws, and the
	 * callers' catch then returns their result list.
	 */
	private static Timestamp ajustarDataFim(Timestamp dt) {
		Calendar gc = Calendar.getInstance();
		gc.setTimeInMillis(dt.getTime());
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE,0);
		gc.set(Calendar.SECOND,0);
		gc.add(Calendar.DAY_OF_MONTH, 1);
		gc.add(Calendar.SECOND,-1);
				
		return new Timestamp(gc.getTimeInMillis());
	}
	
	private static void adicionaCamposQuery(NativeSql sql, boolean todos) {
		sql.appendSql("     TGFCAB.CODPARC, ");
		sql.appendSql("     TGFPAR.NOMEPARC, ");
		sql.appendSql("     TGFPAR.RAZAOSOCIAL ");
		
		if(todos) {
			sql.appendSql("    ,TGFCAB.NUNOTA, ");
			sql.appendSql("     TGFCAB.NUMNOTA, ");
			sql.appendSql("     TGFCAB.CODEMP, ");
			sql.appendSql("     TSIEMP.NOMEFANTASIA, ");
			sql.appendSql("     TGFCAB.CODVEND, ");
			sql.appendSql("     TGFVEN.APELIDO, ");
			// Marker that the caller replaces with the date CASE after each call to this method.
			sql.appendSql("     /* ${DATANOTA} */, ");
			sql.appendSql("     TGFCAB.CODTIPOPER, ");
			sql.appendSql("     TGFTOP.DESCROPER ");
		}
	}
}
