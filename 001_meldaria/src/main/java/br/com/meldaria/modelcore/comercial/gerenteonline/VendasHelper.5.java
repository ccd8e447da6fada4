package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the sales queries for the online manager by partner, product group and brand. Each query
 * comes from either the consolidated table (TGFMGC) or the item-level SQL files. In consolidated
 * mode filtersGOL is used without a null check, so it must be set.
 */
public class VendasHelper {

	private JdbcWrapper jdbc;
	private GerenteOnLineConfig config;
	private MargemContribuicaoHelper margemContribuicao;
	
	private FiltersGOL filtersGOL;
	
	private boolean usaTabelaConsolidada;

	private NativeSql loadQueVendasParceiroGeral(boolean todos, Collection<BigDecimal> parceiros) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		if(usaTabelaConsolidada) {
			sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
			filtersGOL.addJoinWhereParceiro(sql);
			// When the grid is grouped by partner, rows are keyed on TGFMGC.CODPARC. Otherwise the
			// matrix variant is prepared.
			if(filtersGOL.isAgrupamentoPorParceiro()) {
				prepareQueryVendasConsolidado(sql, "TGFMGC.CODPARC", this.getVendasParceiroExtraColumns(null), true);
			} else {
				prepareQueryVendasMatrizParceiroConsolidado(sql, this.getVendasParceiroExtraColumns(null), true);
			}
		} else {
			sql.loadSql(this.getClass(), "queGeral.sql");
			margemContribuicao.arrumarQueryCustoPor(sql);
	
			// Dialect 1 builds the profit, margin and management cost columns without a
			// sub-select. For that dialect, the FROM_TGFCUS and WHERE_TGFCUS comment markers are
			// passed to removeSQLComment before the query is prepared.
			boolean usarSubSelect = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1;
			StringBuffer fieldsBuff = new StringBuffer();
			// The append order fixes the select-list order: sale, profit, margin, management cost,
			// variable cost, fixed cost. The other "Geral" queries build the same order.
			fieldsBuff.append(margemContribuicao.buildVenda());
			fieldsBuff.append(", ").append(margemContribuicao.buildLucro(usarSubSelect));
			fieldsBuff.append(", ").append(margemContribuicao.buildMargem(usarSubSelect));
			fieldsBuff.append(", ").append(margemContribuicao.buildCustoGerencial(usarSubSelect));
			fieldsBuff.append(", ").append(margemContribuicao.buildCustoVariavel());
			fieldsBuff.append(", ").append(margemContribuicao.buildCustoFixo());
			if(!usarSubSelect){
				sql.removeSQLComment("FROM_TGFCUS");
				sql.removeSQLComment("WHERE_TGFCUS");
			}
			prepareQueryVendasParceiro(sql, fieldsBuff.toString(), false, true, parceiros);
		}
		return sql;
	}

	private NativeSql loadQueGrupos() throws Exception{
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), "queGrupos.sql");
		// With a positive group limit, the query returns each group with its sales total. With a
		// limit of zero or less, it returns the distinct list of all groups, with no total and no
		// limit.
		if (config.getParamQtdGrupos() > 0) {
			StringUtils.replaceString("/* {campos} */", "GRU.CODGRUPOPROD, " + margemContribuicao.buildVenda(), sql.getSqlBuf(), false);
		} else {
			StringUtils.replaceString("/* {campos} */", "DISTINCT GRU.CODGRUPOPROD", sql.getSqlBuf(), false);
		}

		// Both bounds are inclusive. The date column comes from the configured sale-date type.
		sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" >= :DT.INI");
		sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" <= :DT.FIN");

		MargemContribuicaoHelper.eliminarTabela(sql, "TGFTPV");

		// Maps entity names used in the saved custom filters to the aliases this SQL actually
		// uses. Without a matching entry, a filter on that entity would not resolve to a table in
		// the query.
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("ItemNota", "ITE");
		manualAlias.put("ViewCabecalhoNota", "VCA");
		manualAlias.put("Produto", "TGFPRO");
		manualAlias.put("TipoOperacao", "TGFTOP");
		manualAlias.put("TipoNegociacao", "TGFTPV");
		manualAlias.put("GrupoProduto", "GRU");

		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.vendas", manualAlias));
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));

		if(filtersGOL != null) {
			// The item table is aliased ITE in this SQL. The alias must be registered before
			// addWhere writes conditions against TGFITE.
			filtersGOL.addTableAlias("TGFITE", "ITE");
			
			filtersGOL.addJoinEstado(sql);
			filtersGOL.addJoinParceiro(sql);
			filtersGOL.setFazJoinComTGFITE(true);
			
			// addWhere appends to the end of the buffer, so GROUP BY and ORDER BY have to be
			// appended after it.
			filtersGOL.addWhere(sql.getSqlBuf(), false);
		}
		
		if (config.getParamQtdGrupos() > 0) {
			sql.setMaxRows(config.getParamQtdGrupos());
			// This orders by the VALORVENDA column that buildVenda adds. Together with setMaxRows,
			// it yields the top N groups by sales.
			sql.appendSql(" GROUP BY GRU.CODGRUPOPROD ORDER BY VALORVENDA DESC");
		}

		return sql;
	}

	private NativeSql loadQueVendasGrupoFaturamento(boolean mensal, Collection<BigDecimal> grupos) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		if(usaTabelaConsolidada) {
			sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
			filtersGOL.addJoinWhereProduto(sql);
			filtersGOL.addJoinWhereGrupoProduto(sql);
			// Groups are keyed on the product's group code, with DESCRGRUPOPROD as the extra
			// column. The flag is true only in the "Geral" variant.
			prepareQueryVendasConsolidado(sql, "TGFPRO.CODGRUPOPROD", "DESCRGRUPOPROD", false);
		} else {
			sql.loadSql(this.getClass(), "queFat.sql");
			prepareQueryVendasGrupo(sql, margemContribuicao.buildVenda(), mensal, false, grupos);
		}
		return sql;
	}

	private NativeSql loadQueVendasGrupoMargemContribuicao(boolean mensal, Collection<BigDecimal> grupos) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		if(usaTabelaConsolidada) {
			sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
			filtersGOL.addJoinWhereProduto(sql);
			filtersGOL.addJoinWhereGrupoProduto(sql);
			prepareQueryVendasConsolidado(sql, "TGFPRO.CODGRUPOPROD", "DESCRGRUPOPROD", false);
		} else {
			sql.loadSql(this.getClass(), "queMC.sql");
			margemContribuicao.arrumarQueryCustoPor(sql);
			prepareQueryVendasGrupo(sql, margemContribuicao.buildMargem(true), mensal, false, grupos);
		}
		return sql;
	}
	
	private NativeSql loadQueVendasGrupoLucro(boolean mensal, Collection<BigDecimal> grupos) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		if(usaTabelaConsolidada) {
			sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
			filtersGOL.addJoinWhereProduto(sql);
			filtersGOL.addJoinWhereGrupoProduto(sql);
			prepareQueryVendasConsolidado(sql, "TGFPRO.CODGRUPOPROD", "DESCRGRUPOPROD", false);
		} else {
			sql.loadSql(this.getClass(), "queMC.sql");
			margemContribuicao.arrumarQueryCustoPor(sql);
			prepareQueryVendasGrupo(sql, margemContribuicao.buildLucro(true), mensal, false, grupos);
		}
		return sql;
	}

	private NativeSql loadQueVendasGrupoGeral(Collection<BigDecimal> grupos) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		if(usaTabelaConsolidada) {
			sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
			filtersGOL.addJoinWhereProduto(sql);
			filtersGOL.addJoinWhereGrupoProduto(sql);
			prepareQueryVendasConsolidado(sql, "TGFPRO.CODGRUPOPROD", "DESCRGRUPOPROD", true);
		} else {
			sql.loadSql(this.getClass(), "queGeral.sql");
			margemContribuicao.arrumarQueryCustoPor(sql);

			boolean usarSubSelect = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1;

			StringBuffer fieldsBuff = new StringBuffer();
			fieldsBuff.append(margemContribuicao.buildVenda());
			fieldsBuff.append(", ").append(margemContribuicao.buildLucro(usarSubSelect));
			fieldsBuff.append(", ").append(margemContribuicao.buildMargem(usarSubSelect));
			fieldsBuff.append(", ").append(margemContribuicao.buildCustoGerencial(usarSubSelect));
			fieldsBuff.append(", ").append(margemContribuicao.buildCustoVariavel());
			fieldsBuff.append(", ").append(margemContribuicao.buildCustoFixo());

			if(!usarSubSelect){
				sql.removeSQLComment("FROM_TGFCUS");
				sql.removeSQLComment("WHERE_TGFCUS");
			}

			prepareQueryVendasGrupo(sql, fieldsBuff.toString(), false, true, grupos);
		}
		return sql;
	}

	private Collection<BigDecimal> getProdutos(Timestamp dtIni, Timestamp dtFin) throws Exception {
		return getProdutos(dtIni, dtFin, false);
	}
	
	private Collection<BigDecimal> getProdutos(Timestamp dtIni, Timestamp dtFin, boolean verNotas) throws Exception {

		// In consolidated mode without verNotas there is no product list, and the result is null.
		// Callers must allow for that. Every other path returns at least one element.
		if(usaTabelaConsolidada && !verNotas) {
			return null;
		}
		
		NativeSql sql = new NativeSql(jdbc);
		
		if(usaTabelaConsolidada) {
			// Only rows with GOLSINAL = -1 are summed. The ${tabelas} marker receives the joins
			// that addJoins builds.
			sql.appendSql(" SELECT TGFMGC.CODPROD, SUM(VALORVENDA) FROM TGFMGC /* ${tabelas} */ WHERE TGFMGC.GOLSINAL = -1 ");
		
			filtersGOL.addJoins(sql);
			filtersGOL.addWhere(sql);
			filtersGOL.addFiltroConfiguracaoConsolidacao(sql);
			
			sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" >= :DT.INI");
			sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" <= :DT.FIN");

			GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFMGC", config.getUserID());
			
			sql.appendSql(" GROUP BY TGFMGC.CODPROD ORDER BY 2 DESC ");
			
			// The consolidated branch takes its period from filtersGOL, so dtIni and dtFin are
			// ignored here.
			sql.setNamedParameter("DT.INI", filtersGOL.getFilterDtini());
			sql.setNamedParameter("DT.FIN", filtersGOL.getFilterDtfim());
		} else {
			sql.loadSql(this.getClass(), "queProdutos.sql");
			String strCampo = " TGFPRO.CODPROD, ";
			// The sales expression is renamed to TOTAL here, because queProdutos.sql expects that
			// name.
			strCampo += StringUtils.replaceString(margemContribuicao.buildVenda(), "VALORVENDA", "TOTAL");
			StringUtils.replaceString("/* ${campos} */", strCampo, sql.getSqlBuf(), false);
			
			sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" >= :DT.INI");
			sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" <= :DT.FIN");
	
			MargemContribuicaoHelper.eliminarTabela(sql, "TGFTPV");
	
			Map<String, String> manualAlias = new HashMap<String, String>();
			manualAlias.put("CabecalhoNota", "TGFCAB");
			manualAlias.put("ItemNota", "ITE");
			manualAlias.put("ViewCabecalhoNota", "VCA");
			manualAlias.put("Produto", "TGFPRO");
			manualAlias.put("TipoOperacao", "TGFTOP");
			manualAlias.put("TipoNegociacao", "TGFTPV");
	
			GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.vendas", manualAlias));
			GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));
	
			if(filtersGOL != null) {
				
				Map<String, String> alias = new HashMap<String, String>();
				alias.put("TGFITE", "ITE");
	
				filtersGOL.addJoinEstado(sql);
				filtersGOL.addJoinParceiro(sql);
				filtersGOL.setFazJoinComTGFITE(true);
				// The last flag is false here and true in getMarcas. It is the only difference
				// between the two filter calls.
				filtersGOL.addWhere(sql.getSqlBuf(), alias, false, false);
			}

			sql.appendSql(" GROUP BY TGFPRO.CODPROD ");
			// Ties on the total are broken by product code, so the same top-N set comes back on
			// every run.
			sql.appendSql(" ORDER BY 2 DESC, 1");
			
			sql.setNamedParameter("DT.INI", dtIni);
			sql.setNamedParameter("DT.FIN", dtFin);
		}

		// The descending order on the summed value plus this row limit keeps only the top
		// getQtdProdutos products. For example, a limit of 10 keeps the 10 best sellers.
		sql.setMaxRows(config.getQtdProdutos());
		
		ResultSet rs = sql.executeQuery();

		Collection<BigDecimal> result = new ArrayList<BigDecimal>();

		while (rs.next()) {
			result.add(rs.getBigDecimal(1));
		}

		if (result.isEmpty()) {
			result.add(BigDecimal.ONE.negate()); //Nenhum produto vai achar resultado, condição para outros produtos
		}
		return result;
	}

	private Collection<String> getMarcas(Timestamp dtIni, Timestamp dtFin) throws Exception {
		
		NativeSql sql = new NativeSql(jdbc);
		
		sql.loadSql(this.getClass(), "queProdutos.sql");
		
		// The trim must stay identical in the GROUP BY below, so that brands differing only by
		// surrounding spaces fall into one group.
		String strCampo = " trim(TGFPRO.MARCA) AS MARCA, ";
		strCampo += StringUtils.replaceString(margemContribuicao.buildVenda(), "VALORVENDA", "TOTAL");
		StringUtils.replaceString("/* ${campos} */", strCampo, sql.getSqlBuf(), false);
		
		sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" >= :DT.INI");
		sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" <= :DT.FIN");

		MargemContribuicaoHelper.eliminarTabela(sql, "TGFTPV");

		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("ItemNota", "ITE");
		manualAlias.put("ViewCabecalhoNota", "VCA");
		manualAlias.put("Produto", "TGFPRO");
		manualAlias.put("TipoOperacao", "TGFTOP");
		manualAlias.put("TipoNegociacao", "TGFTPV");

		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.vendas", manualAlias));
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));

		if(filtersGOL != null) {
			
			Map<String, String> alias = new HashMap<String, String>();
			alias.put("TGFITE", "ITE");

			filtersGOL.addJoinEstado(sql);
			filtersGOL.addJoinParceiro(sql);
			filtersGOL.setFazJoinComTGFITE(true);
			filtersGOL.addWhere(sql.getSqlBuf(), alias, false, true);
		}

		sql.appendSql(" GROUP BY trim(TGFPRO.MARCA) ");
		sql.appendSql(" ORDER BY 2 DESC, 1");
		
		sql.setNamedParameter("DT.INI", dtIni);
		sql.setNamedParameter("DT.FIN", dtFin);

		// This keeps at most getQtdMarcas brands, taken in descending order of their total.
		sql.setMaxRows(config.getQtdMarcas());
		
		ResultSet rs = sql.executeQuery();

		Collection<String> result = new ArrayList<String>();

		while (rs.next()) {
			result.add(rs.getString(1));
		}

		if (result.isEmpty()) {
			result.add("OUTROS"); //Nenhuma marca vai achar resultado, condição para outras marcas
		}
		return result;
	}
	
	private NativeSql loadQueVendasMarcaFaturamento(boolean mensal, Timestamp dtIni, Timestamp dtFin)	throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		
		if(usaTabelaConsolidada) {
			sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
			// The filters are switched to consolidated mode before the product join is added, so
			// the join is built against TGFMGC.
			filtersGOL.setUsaTabelaConsolidada(true);
			filtersGOL.addJoinWhereProduto(sql);
			
			prepareQueryVendasMarcaConsolidado(sql, false);
		} else {
			sql.loadSql(this.getClass(), "queFat.sql");
			
			prepareQueryVendasMarca(sql, margemContribuicao.buildVenda(), mensal, false, dtIni, dtFin, true);
		}
		return sql;
	}

	private NativeSql loadQueVendasMarcaMargemContribuicao(boolean mensal, Timestamp dtIni, Timestamp dtFin)
			throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		if(usaTabelaConsolidada) {
			sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
			filtersGOL.setUsaTabelaConsolidada(true);
			filtersGOL.addJoinWhereProduto(sql);
			
			prepareQueryVendasMarcaConsolidado(sql, false);
		} else {
			sql.loadSql(this.getClass(), "queMC.sql");
			margemContribuicao.arrumarQueryCustoPor(sql);
			
			// Item joins and the ITE alias are only set up when filters exist. Without filters,
			// prepareQueryVendasMarca receives the query as loaded.
			if(filtersGOL != null) {
				filtersGOL.setFazJoinComTGFITE(true);
				filtersGOL.addTableAlias("TGFITE", "ITE");
			}
				
			prepareQueryVendasMarca(sql, margemContribuicao.buildMargem(true), mensal, false, dtIni, dtFin);
		}
		return sql;
	}
	
	private NativeSql loadQueVendasMarcaLucro(boolean mensal, Timestamp dtIni, Timestamp dtFin) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		
		if(usaTabelaConsolidada) {
			sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
			filtersGOL.setUsaTabelaConsolidada(true);
			filtersGOL.addJoinWhereProduto(sql);
			
			prepareQueryVendasMarcaConsolidado(sql, false);
		} else {
			sql.loadSql(this.getClass(), "queMC.sql");
			margemContribuicao.arrumarQueryCustoPor(sql);
	
			prepareQueryVendasMarca(sql, margemContribuicao.buildLucro(true), mensal, false, dtIni, dtFin);
		}
		return sql;
	}

	private NativeSql loadQueVendasMarcaGeral(Timestamp dtIni, Timestamp dtFin) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		
		if(usaTabelaConsolidada) {
			sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
			filtersGOL.setUsaTabelaConsolidada(true);
			filtersGOL.addJoinWhereProduto(sql);
			
			prepareQueryVendasMarcaConsolidado(sql, true);
		} else {
			sql.loadSql(this.getClass(), "queGeral.sql");
			
			margemContribuicao.arrumarQueryCustoPor(sql);
	
			boolean usarSubSelect = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1;
			
			StringBuffer fieldsBuff = new StringBuffer();
			fieldsBuff.append(margemContribuicao.buildVenda());
			fieldsBuff.append(", ").append(margemContribuicao.buildLucro(usarSubSelect));
			fieldsBuff.append(", ").append(margemContribuicao.buildMargem(usarSubSelect));
			fieldsBuff.append(", ").append(margemContribuicao.buildCustoGerencial(usarSubSelect));
			fieldsBuff.append(", ").append(margemContribuicao.buildCustoVariavel());
			fieldsBuff.append(", ").append(margemContribuicao.buildCustoFixo());
	
			if(!usarSubSelect){
				sql.removeSQLComment("FROM_TGFCUS");
				sql.removeSQLComment("WHERE_TGFCUS");
			}
	
			prepareQueryVendasMarca(sql, fieldsBuff.toString(), false, true, dtIni, dtFin);
		}
		return sql;
	}
}
