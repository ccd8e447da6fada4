package br.com.meldaria.modelcore.comercial.gerenteonline;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class VendasHelper {

	private JdbcWrapper jdbc;
	private GerenteOnLineConfig config;
	private MargemContribuicaoHelper margemContribuicao;
	private FiltersGOL filtersGOL;
	
	/**
	 * When true, the seller queries read TGFMGC and require filtersGOL.
	 */
	private boolean usaTabelaConsolidada;

	//Serviços para buscar as notas
	public NativeSql getVendasProdutoFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		// The end date is adjusted before the monthly check and before binding, so both use the
		// same value.
		dtFim = ajustarDataFim(dtFim);
		// The query is monthly when the start and end dates fall in different year-months, e.g. a
		// start in January and an end in February, or when isGOL() holds.
		boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
		NativeSql sql = loadQueVendasProdutoFaturamento(mensal, dtInicio, dtFim);

		// ORDER BY is added only when filtersGOL is null.
		if (filtersGOL == null) {
			sql.appendSql(" ORDER BY ANOMES");
		}

		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}
	
	public NativeSql getDetalhesNotasVendasMarcaFaturamento(Timestamp dtInicio, Timestamp dtFim, String marca) throws Exception{
		return processNotasVendasMarca("queDetalhesNotasFaturamento.sql", marca, dtInicio, dtFim, true);
	}
	
	public NativeSql getDetalhesNotasVendasProdutoFaturamento(Timestamp dtInicio, Timestamp dtFim, BigDecimal codProd) throws Exception{
		return processNotasVendasProduto("queDetalhesNotasFaturamento.sql", codProd, dtInicio, dtFim, true);
	}

	public NativeSql getNotasVendasProdutoFaturamento(Timestamp dtInicio, Timestamp dtFim, BigDecimal codProd) throws Exception {
		return processNotasVendasProduto("queFat.sql", codProd, dtInicio, dtFim, true);
	}

	public NativeSql getVendasProdutoMargemContribuicao(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		dtFim = ajustarDataFim(dtFim);
		boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
		NativeSql sql = loadQueVendasProdutoMargemContribuicao(mensal, dtInicio, dtFim);
		if (filtersGOL == null) {
			sql.appendSql(" ORDER BY ANOMES");
		}
		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	public NativeSql getNotasVendasProdutoMargemContribuicao(Timestamp dtInicio, Timestamp dtFim, BigDecimal codProd) throws Exception {
		return processNotasVendasProduto("queMC.sql", codProd, dtInicio, dtFim);
	}

	public NativeSql getVendasProdutoLucro(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		dtFim = ajustarDataFim(dtFim);
		boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
		NativeSql sql = loadQueVendasProdutoLucro(mensal, dtInicio, dtFim);
		if (filtersGOL == null) {
			sql.appendSql(" ORDER BY ANOMES");
		}
		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	public NativeSql getNotasVendasProdutoLucro(Timestamp dtInicio, Timestamp dtFim, BigDecimal codProd) throws Exception {
		return processNotasVendasProduto("queMC.sql", codProd, dtInicio, dtFim);
	}

	public NativeSql getVendasProdutoGeralFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		dtFim = ajustarDataFim(dtFim);
		NativeSql sql = loadQueVendasProdutoGeral(dtInicio, dtFim);
		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	public NativeSql getVendasProdutoGeralRentabilidade(Timestamp dtInicio, Timestamp dtFim, BigDecimal codProd) throws Exception {
		dtFim = ajustarDataFim(dtFim);
		NativeSql sql = loadQueVendasProdutoGeral(dtInicio, dtFim);
		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);

		if (codProd != null && !"999999".equals(codProd.toString())) {
			StringUtils.replaceString("/*$", "", sql.getSqlBuf(), false);
			StringUtils.replaceString("$*/", "", sql.getSqlBuf(), false);
			sql.setNamedParameter("CODPROD", codProd);
		}

		return sql;
	}

	
	private boolean isMensal(Timestamp dtInicio, Timestamp dtFim) {
		// Compares year and month together, so the same month in different years also counts as
		// monthly.
		return TimeUtils.getYearMonth(dtInicio).intValue() != TimeUtils.getYearMonth(dtFim).intValue();
	}
	
	private NativeSql processVendasSubTipo(String additionalCriteria) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), config.isTipoTituloVendas() ? "queVendasSubTipoTit.sql" : "queVendasSubTipo.sql");

		StringUtils.replaceString("/* ${TIPO_DATA_VENDA} */", GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()), sql.getSqlBuf());
		
		if (config.isSomaOutros()) {
			// This replaces every occurrence in the loaded template. It runs before
			// additionalCriteria is appended, so the appended text is never rewritten.
			StringUtils.replaceString("TGFCAB.VLRNOTA", "(TGFCAB.VLRNOTA + TGFCAB.VLROUTROS)", sql.getSqlBuf(), false);
		}
		if (config.isConsideraImpostoRetidoNota()) {
			sql.removeSQLComment("VLRRETIDO");
		}
		
		// The join is added before the criteria and the WHERE part is added after them, keeping
		// FROM and WHERE pieces in their places.
		if (this.filtersGOL != null) {
			this.filtersGOL.addJoin(sql);
		}
		
		if (additionalCriteria != null) {
			sql.appendSql(" ").appendSql(additionalCriteria);
		}

		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("TipoTitulo", "TGFTIT");
		manualAlias.put("Financeiro", "TGFFIN");
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoNegociacao", "TGFTPV");
		manualAlias.put("TipoOperacao", "TGFTOP");

		// The alias map ties entity names used by the filters to the table aliases in this query.
		this.adicionaFiltroVendaEdevolucaoVenda(sql, manualAlias);
		if (this.filtersGOL != null) {
			this.filtersGOL.addWhere(sql, config.isTipoTituloVendas());
		}

		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());
		return sql;
	}

	private NativeSql processNotasVendasVendedor(String queryResourcePath, BigDecimal codVend, Timestamp dtInicio, Timestamp dtFim) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), queryResourcePath);

		sql.removeSQLComment("FROM_TGFCUS");
		sql.removeSQLComment("WHERE_TGFCUS");
		margemContribuicao.arrumarQueryCustoPor(sql);

		StringUtils.replaceString("/* ${campos} */", " DISTINCT TGFCAB.NUNOTA," +
				" TGFCAB.CODPARC," +
				" TGFPAR.NOMEPARC," +
				" TGFCAB.DTNEG," +
				" TGFCAB.VLRNOTA ", sql.getSqlBuf(), false);

		if (sql.getSqlBuf().indexOf(", TGFPAR") > -1) {
			StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR /* ${tabelas} */", sql.getSqlBuf(), false);
		}

		// These conditions start with AND, so the loaded query must already end inside a WHERE
		// clause.
		sql.appendSql(" AND TGFCAB.CODPARC = TGFPAR.CODPARC ");
		sql.appendSql(" AND TGFTOP.BONIFICACAO <> 'S'");
		sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" >= :DT.INI");
		sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" <= :DT.FIN");

		// codVend must not be null. "999999" delegates to appendVendedores instead of binding a
		// single CODVEND.
		if ("999999".equals(codVend.toString())) {
			appendVendedores(sql, false);
		} else {
			// The seller is matched on the item (ITE) when configured that way, otherwise on the
			// note header.
			if (config.isVendedorItem()) {
				sql.appendSql(" AND ITE.CODVEND = TGFVEN.CODVEND");
				sql.appendSql(" AND ITE.CODVEND = :CODVEND");
				sql.setNamedParameter("CODVEND", codVend);
			} else {
				sql.appendSql(" AND TGFCAB.CODVEND = :CODVEND");
				sql.setNamedParameter("CODVEND", codVend);
			}
		}

		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("ItemNota","ITE");
		manualAlias.put("Custo","CUS");
		manualAlias.put("TipoOperacao","TGFTOP");
		manualAlias.put("ViewCabecalhoNota","VCA");
		manualAlias.put("EmpresaFinanceiro","EMP");
		manualAlias.put("TipoNegociacao","TGFTPV");
		manualAlias.put("Vendedor","TGFVEN");
		manualAlias.put("Produto","TGFPRO");
		manualAlias.put("CabecalhoNota","TGFCAB");
		manualAlias.put("Parceiro","TGFPAR");

		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.vendas", manualAlias));
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());

		// This runs after all filters and before ORDER BY, so ORDER BY stays the last clause.
		margemContribuicao.atualizarQuery(sql);

		sql.appendSql(" ORDER BY TGFCAB.DTNEG");

		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	private NativeSql loadQueVendasVendedorFaturamento(boolean mensal) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		// In this branch filtersGOL is dereferenced without a check, so it must be set whenever
		// usaTabelaConsolidada is true.
		if (usaTabelaConsolidada) {
			sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
			filtersGOL.addJoinWhereVendedor(sql);
			// Groups by seller code or by manager code. APELIDO is selected and grouped in both
			// cases.
			if (filtersGOL.isAgrupamentoPorVendedor()) {
				this.prepareQueryVendasConsolidado(sql, "TGFMGC.CODVEND", "TGFVEN.APELIDO", false);
			} else {
				this.prepareQueryVendasConsolidado(sql, "TGFVEN.CODGER", "TGFVEN.APELIDO", false);
			}
		} else {
			sql.loadSql(this.getClass(), "queGridVend.sql");
			this.prepareQueryVendasVendedor(sql, margemContribuicao.buildVenda(), mensal, false);
		}

		return sql;
	}
	
	private NativeSql loadQueVendasVendedorMargemContribuicao(boolean mensal) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		if (usaTabelaConsolidada) {
			sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
			filtersGOL.addJoinWhereVendedor(sql);
			if (filtersGOL.isAgrupamentoPorVendedor()) {
				this.prepareQueryVendasConsolidado(sql, "TGFMGC.CODVEND", "TGFVEN.APELIDO", false);
			} else {
				this.prepareQueryVendasConsolidado(sql, "TGFVEN.CODGER", "TGFVEN.APELIDO", false);
			}
		} else {
			sql.loadSql(this.getClass(), "queMC.sql");
			if (this.filtersGOL != null) {
			    // The TGFITE alias and join flag must be set before prepareQueryVendasVendedor,
			    // which builds the query from these settings.
			    filtersGOL.addTableAlias("TGFITE", "ITE");
			    filtersGOL.setFazJoinComTGFITE(true);
			}
			this.prepareQueryVendasVendedor(sql, margemContribuicao.buildMargem(true), mensal, false);
		}
		
		return sql;
	}
	
	private NativeSql loadQueVendasVendedorLucro(boolean mensal) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		if (usaTabelaConsolidada) {
			sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
			filtersGOL.addJoinWhereVendedor(sql);
			if (filtersGOL.isAgrupamentoPorVendedor()) {
				this.prepareQueryVendasConsolidado(sql, "TGFMGC.CODVEND", "TGFVEN.APELIDO", false);
			} else {
				this.prepareQueryVendasConsolidado(sql, "TGFVEN.CODGER", "TGFVEN.APELIDO", false);
			}
		} else {
			sql.loadSql(this.getClass(), "queGridVendMC.sql");
			if (this.filtersGOL != null) {
			    filtersGOL.addTableAlias("TGFITE", "ITE");
			    filtersGOL.setFazJoinComTGFITE(true);
			}
			this.prepareQueryVendasVendedor(sql, margemContribuicao.buildLucro(true), mensal, false);
		}
		
		return sql;
	}
	
	private NativeSql loadQueVendasVendedorGeral() throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		if (usaTabelaConsolidada) {
			sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
			filtersGOL.addJoinWhereVendedor(sql);
			if (filtersGOL.isAgrupamentoPorVendedor()) {
				this.prepareQueryVendasConsolidado(sql, "TGFMGC.CODVEND", "TGFVEN.APELIDO", true);
			} else {
				this.prepareQueryVendasConsolidado(sql, "TGFVEN.CODGER", "TGFVEN.APELIDO", true);
			}
		} else {
			sql.loadSql(this.getClass(), "queGridVendGeral.sql");
			// sub-select não é usado no dialeto 1
			boolean usarSubSelect = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1;
			
			StringBuffer fieldsBuff = new StringBuffer();
			fieldsBuff.append(margemContribuicao.buildVenda());
			fieldsBuff.append(", ").append(margemContribuicao.buildLucro(usarSubSelect));
			fieldsBuff.append(", ").append(margemContribuicao.buildMargem(usarSubSelect));
			fieldsBuff.append(", ").append(margemContribuicao.buildCustoGerencial(usarSubSelect));
			fieldsBuff.append(", ").append(margemContribuicao.buildCustoVariavel());
			fieldsBuff.append(", ").append(margemContribuicao.buildCustoFixo());
			if (this.filtersGOL != null) {
			    filtersGOL.addTableAlias("TGFITE", "ITE");
			    filtersGOL.setFazJoinComTGFITE(true);
			}
			
			// The FROM_TGFCUS and WHERE_TGFCUS blocks are handled only when sub-selects are not
			// used.
			if (!usarSubSelect) {
				sql.removeSQLComment("FROM_TGFCUS");
				sql.removeSQLComment("WHERE_TGFCUS");
			}
			
			// The general tab is never monthly; the last argument marks the query as general.
			this.prepareQueryVendasVendedor(sql, fieldsBuff.toString(), false, true);
		}
		return sql;
	}

	
	// Queries da Tabela Consolidada //
	private void prepareQueryVendasConsolidado(NativeSql sql,String aggregateColumn, String extraColumns, boolean isAbaGeral) throws Exception{
		filtersGOL.setUsaTabelaConsolidada(true);
		filtersGOL.addJoins(sql);
		filtersGOL.addWhere(sql);
		filtersGOL.addFiltroConfiguracaoConsolidacao(sql);
		sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" >= :DT.INI");
		sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" <= :DT.FIN");
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFMGC", config.getUserID());
		// The marker is written back after each insertion so later columns can still be inserted.
		// Selected columns therefore appear in insertion order.
		StringUtils.replaceString("/* ${campos} */", ", " + aggregateColumn + " /* ${campos} */", sql.getSqlBuf());

		if (extraColumns != null) {
			StringUtils.replaceString("/* ${campos} */", ", " + extraColumns+ " /* ${campos} */", sql.getSqlBuf());
		}

		sql.appendSql(" GROUP BY ");
		if(isAbaGeral){
			// For the general tab the month column is cut from the select, so it must not be
			// grouped. The search text must match the template exactly, or ANOMES stays selected
			// without being grouped.
			StringUtils.replaceString("yearMonth(TGFMGC.REFERENCIA) ANOMES,", "", sql.getSqlBuf());
		}else{
			sql.appendSql("yearMonth(TGFMGC.REFERENCIA), ");
		}

		sql.appendSql(aggregateColumn);

		if (extraColumns != null) {
			sql.appendSql(", ");
			sql.appendSql(extraColumns);
		}
	}
	
	private void prepareQueryVendasMarcaConsolidado(NativeSql sql,boolean isAbaGeral) throws Exception{
		filtersGOL.setUsaTabelaConsolidada(true);
		filtersGOL.addJoins(sql);
		filtersGOL.addWhere(sql);
		filtersGOL.addFiltroConfiguracaoConsolidacao(sql);
		sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" >= :DT.INI");
		sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" <= :DT.FIN");
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFMGC", config.getUserID());
		sql.appendSql(" GROUP BY ");
		if (isAbaGeral) {
			StringUtils.replaceString("yearMonth(TGFMGC.REFERENCIA) ANOMES,", "", sql.getSqlBuf());
		}else{
			sql.appendSql("yearMonth(TGFMGC.REFERENCIA), ");
		}
		// This CASE text must stay identical to the one placed in the select below. Otherwise
		// MARCA is selected but not grouped.
		sql.appendSql("(CASE WHEN  TGFPRO.MARCA IS NULL THEN '<SEM MARCA>' ELSE TGFPRO.MARCA END) ");
		StringUtils.replaceString("/* ${campos} */", ", (CASE WHEN  TGFPRO.MARCA IS NULL THEN '<SEM MARCA>' ELSE TGFPRO.MARCA END) MARCA /* ${campos} */", sql.getSqlBuf());
	}
	
	private void prepareQueryVendasMatrizParceiroConsolidado(NativeSql sql,String extraColumns, boolean isAbaGeral) throws Exception{
		String aggregateColumn = "MATRIZ.CODPARC";
		filtersGOL.setUsaTabelaConsolidada(true);
		filtersGOL.addJoins(sql);
		filtersGOL.addWhere(sql);
		filtersGOL.addFiltroConfiguracaoConsolidacao(sql);
		// A LEFT JOIN keeps partners with no matching parent. Their MATRIZ.CODPARC is null, so
		// they all fall into one null group.
		StringUtils.replaceString("/* ${tabelas} */", " LEFT JOIN TGFPAR MATRIZ  ON (TGFPAR.CODPARCMATRIZ = MATRIZ.CODPARC)  /* ${tabelas} */ ", sql.getSqlBuf());
		sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" >= :DT.INI");
		sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" <= :DT.FIN");
		this.filtersGOL.addJoinWhereParceiro(sql);
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFMGC", config.getUserID());
		
		// Aliased as CODPARC so readers of the result see the same column name as in the
		// non-matrix queries.
		StringUtils.replaceString("/* ${campos} */", ", " + aggregateColumn + " AS CODPARC /* ${campos} */", sql.getSqlBuf());

		if (extraColumns != null) {
			StringUtils.replaceString("/* ${campos} */", ", " + extraColumns+ " /* ${campos} */", sql.getSqlBuf());
		}

		sql.appendSql(" GROUP BY ");
		if(isAbaGeral){
			StringUtils.replaceString("yearMonth(TGFMGC.REFERENCIA) ANOMES,", "", sql.getSqlBuf());
		}else{
			sql.appendSql("yearMonth(TGFMGC.REFERENCIA), ");
		}

		sql.appendSql(aggregateColumn);

		if (extraColumns != null) {
			sql.appendSql(", ");
			sql.appendSql(extraColumns);
		}
	}

}
