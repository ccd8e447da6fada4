/*
 * Lists the invoices behind a product performance figure for a period. It loads a notes SQL
 * template, switches the shared FiltersGOL into notes mode, adds custom and certification filters,
 * then applies the main and detail filters of DesempenhoProdutosComprasVendasFilter before running
 * the query. The FiltersGOL is the very instance held by the filter, so the notes mode set here
 * also steers that filter's column choice. The result set is turned into an XML element by
 * VendasGOLHelper.
 */
package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.gol.VendasGOLHelper;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean;

import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class DesempenhoProdutosComprasVendasNotas {

	private MargemContribuicaoHelper mcHelper;
	
	private DesempenhoProdutosComprasVendasFilter desempenhoProdutosVendasFilter;

	private FiltersGOL filtersGOL;

	private JdbcWrapper jdbc;
	
	private  boolean isCompras;

	public DesempenhoProdutosComprasVendasNotas(JdbcWrapper jdbc, DesempenhoProdutosComprasVendasFilter desempenhoProdutosVendasFilter, boolean isCompras) throws Exception {
		this.jdbc = jdbc;
		this.mcHelper = new MargemContribuicaoHelper(jdbc);
		this.desempenhoProdutosVendasFilter = desempenhoProdutosVendasFilter;
		this.filtersGOL = desempenhoProdutosVendasFilter.getFiltersGOL();
		this.isCompras = isCompras;
	}
	
	/**
	 * Steps run in a fixed order: the template is edited, notes mode is set before the filter's
	 * joins and conditions, ORDER BY is appended after every condition, and the purchase sign swap
	 * runs last on the finished text.
	 */
	public Element getNotas(Timestamp dtInicio, Timestamp dtFim, GerenteOnLineConfig config) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), "queDetalhesNotasFaturamento.sql");
		sql.removeSQLComment("FROM_TGFCUS");
		sql.removeSQLComment("WHERE_TGFCUS");
		mcHelper.arrumarQueryCustoPor(sql);
		
		// Set before addJoins and addWhereConditions so they use TGFCAB/TGFPRO columns; the flag
		// stays set on the shared FiltersGOL afterwards.
		this.filtersGOL.setMostrarNotas(true);
		this.filtersGOL.setFazJoinComTGFITE(true);
		this.filtersGOL.addJoinEstado(sql);

		sql.removeSQLComment("NOVO_GOL_DETALHES");
		// DISTINCT on header columns keeps one row per note even when it has many items.
		StringUtils.replaceString("/* ${campos} */"," DISTINCT TGFCAB.NUNOTA, TGFCAB.CODVEND, TGFVEN.APELIDO, TGFCAB.DTNEG, TGFCAB.VLRNOTA ", sql.getSqlBuf(), false);
		sql.appendSql(" AND TGFTOP.BONIFICACAO <> 'S'");

		// Maps entity names used in custom filters to the table aliases of this query.
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("ItemNota", "ITE");
		manualAlias.put("ViewCabecalhoNota", "VCA");
		manualAlias.put("Produto", "TGFPRO");
		manualAlias.put("TipoOperacao", "TGFTOP");
		manualAlias.put("TipoNegociacao", "TGFTPV");
		manualAlias.put("Vendedor", "VEN");
		manualAlias.put("Custo", "CUS");
		manualAlias.put("EmpresaFinanceiro", "EMP");
		// Copied into config first so loadFilter below reads filters for the same consolidation
		// code.
		if (this.filtersGOL.getCodConfigConsolidacao() != null) {
			config.setCodConfigConsolidacao(this.filtersGOL.getCodConfigConsolidacao().longValue());
		}
		mcHelper.adicionarFiltroPersonalizadoComprasVendasComData(config, sql.getSqlBuf(), manualAlias);
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", config.getCodConfigConsolidacao(), manualAlias));
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());

		Map<String, String> aliases = new HashMap<String, String>();
		aliases.put("TGFITE", "ITE");
		this.filtersGOL.addWhere(sql.getSqlBuf(), aliases, false, true);

		if(config.isSomaOutros()) {
			sql.removeSQLComment("SOMA_OUTROS");
		}

		// Mapping SUBTIPO_NEGOCIACAO to false keeps addJoins from adding the TGFTPV join.
		Map<String, Boolean> configJoins = new HashMap<>();
		configJoins.put(VendasGOLSPBean.TipoAnalise.SUBTIPO_NEGOCIACAO.toString(), false);
		desempenhoProdutosVendasFilter.addJoins(sql, configJoins);
		desempenhoProdutosVendasFilter.addWhereConditions(sql);

		// addJoins looks only at the detail kind, so a main kind of PERFIL_CLIENTE_MATRIZ needs
		// the MATRIZ join added here.
		if("PERFIL_CLIENTE_MATRIZ".equals(desempenhoProdutosVendasFilter.getFilterVendas())) {
			StringUtils.replaceString(", TGFPAR --$TGFPAR--", ", TGFPAR LEFT JOIN TGFPAR MATRIZ ON (TGFPAR.CODPARCMATRIZ = MATRIZ.CODPARC) ", sql.getSqlBuf());
		}

		// Appended after all WHERE text so no condition lands after the ORDER BY.
		sql.appendSql(" ORDER BY TGFCAB.DTNEG");

		sql.setNamedParameter("DTINI", dtInicio);
		sql.setNamedParameter("DTFIN", dtFim);
		
		// Purchases use the opposite operation sign
		if(isCompras) {
			StringUtils.replaceString("AND TGFTOP.GOLSINAL = -1","AND TGFTOP.GOLSINAL = 1", sql.getSqlBuf());
		}

		ResultSet rs = sql.executeQuery();

		return VendasGOLHelper.buildDetalhesNotasVendas(rs);
	}
}
