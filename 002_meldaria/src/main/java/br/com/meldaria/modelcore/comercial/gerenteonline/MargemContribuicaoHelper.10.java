package br.com.meldaria.modelcore.comercial.gerenteonline;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class MargemContribuicaoHelper {

	private JdbcWrapper jdbc;
	
	private String geraLivTitFrete;
	private boolean paramUsaComissaoMultipla;
	private BigDecimal paramTemComissao;
	private int paramCampoDtAtualizacaoCusto;
	
	private FiltersGOL filtersGOL; 

	private boolean buscarVendas = true; //caso não informado virá sempre true.
	private boolean buscarCompras = false; //caso não informado virá sempre false.
	
	private boolean isAnaliseGiroProduto;
	private String filtroDesempenhoProdutos;
	
	private MargemContribuicaoConfigurable margemContribuicaoConfigurable;
	
	private NativeSql loadQueMargem(GerenteOnLineConfig config, String fieldsExp, String usoProdExp, String tipoAgrupamento, boolean usarSubselect, String groupBy) throws Exception {
		// LOAD SQL //
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), "queMargem.sql");

		// Once the subselect is turned off, the cost table is joined in the main query under alias
		// CUS. That is why the "Custo" alias is registered only in that case, and why the
		// subselect path checks cost through an EXISTS instead.
		if (usarSubselect
				&& EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) // Para o dialeto 1, desabilita a opção de usar Subselect
			usarSubselect = false;

		if (!usarSubselect) {
			sql.removeSQLComment("FROM_TGFCUS");
			sql.removeSQLComment("WHERE_TGFCUS");
		}
		
		preparaQueMargemSQLServer(sql);
		
		// The multiple-commission join is used only when the commission parameter is positive and
		// multiple commission is on.
		if (paramTemComissao.intValue() > 0 && paramUsaComissaoMultipla) {
			sql.removeSQLComment("LEF_JOIN_TGFCCM");
		}

		arrumarQueryCustoPor(sql);
		
		// DATA //
		String dtQuery = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()); 
		String dtQueryDev = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda());
		// Returns of sales (GOLSINAL = -1 and GOLDEV = -1) are dated by the return date type, and
		// every other row by the sale date type. If those two date types differ, one period can
		// hold sales and returns booked on different columns.
		String dateExpression = new StringBuffer().append(" onlydate(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev).append(" ELSE ").append(dtQuery).append(" END ) ").toString();
		// This is the same CASE wrapped in truncMonth, so rows are grouped by month when
		// tipoAgrupamento is "MES".
		String dateExpressionMonth= new StringBuffer().append(" truncMonth(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev).append(" ELSE ").append(dtQuery).append(" END ) ").toString();
		
		// USO PROD //
		StringUtils.replaceString("/* ${USOPROD} */", usoProdExp, sql.getSqlBuf(), false);
		// The cost lookup is cut off at the configured cost-date column, or at TGFCAB.DTNEG when
		// none is configured.
		StringUtils.replaceString("/* dtPAtuaCusto */", getDtPAtuaCusto(), sql.getSqlBuf(), false);

		// MARGEM SQL //
		if (usarSubselect) {
			adicionaExistsProdutoComCusto(sql);
		} else {
			// The date expression loses its "TGFCAB." prefix here, so "TGFCAB.DTNEG" becomes
			// "DTNEG" when used as the tax join date.
			StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", getLeftJoinImpostos(dtQuery.replace("TGFCAB.", ""), "DTINI", "DTFIN", true, false), sql.getSqlBuf(), false);
		}

		// FILTRO DE CERTICAÇÃO DE NOTA FISCAL
		if(!config.isConsolidacao()) {
			GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());
		}
		
		if (filtersGOL != null) {
			
			// The partner table is joined when a partner filter is active or when the grouping
			// reads TGFPAR columns. Without the join, those columns would not resolve.
			if (filtersGOL.filtraPorParceiro() || (groupBy != null && groupBy.contains("TGFPAR.") )) {
				sql.removeSQLComment("$INCLUIR_TGFPAR$");
			}
			
			filtersGOL.addJoinEstado(sql);
			
			Map<String, String> alias = new HashMap<String, String>();
			alias.put("TGFITE", "ITE");
			filtersGOL.setFazJoinComTGFITE(true);
			filtersGOL.addWhere(sql.getSqlBuf(), alias, false, false);
			
			if (groupBy != null) {
				if (groupBy.contains("TGFPAR.CODTIPPARC") || groupBy.contains("MATRIZ.CODTIPPARC")) {
					filtersGOL.joinWherePerfil(sql);
				} else if (groupBy.contains("TGFGRU.DESCRGRUPOPROD")) {
					filtersGOL.joinWhereGrupoProduto(sql);
				}				
			}
		}
		
		// When grouping by preferred supplier, the supplier name is added as column FORNPREFDESC.
		if(groupBy != null && groupBy.contains("CODPARCFORN")) {
			fieldsExp = fieldsExp + ", (SELECT NOMEPARC FROM TGFPAR PAR2 WHERE PAR2.CODPARC =  TGFPRO.CODPARCFORN) FORNPREFDESC ";
		}
		
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("ItemNota", "ITE");
		if (!usarSubselect) {
			manualAlias.put("Custo", "CUS");
		}
		manualAlias.put("TipoNegociacao", "TGFTPV");
		manualAlias.put("TipoOperacao", "TGFTOP");
		manualAlias.put("ViewCabecalhoNota", "VCA");
		manualAlias.put("EmpresaFinanceiro", "EMP");
		manualAlias.put("Vendedor", "TGFVEN");
		manualAlias.put("Produto", "TGFPRO");
		if(!config.isConsolidacao()) {
			// With a grouping, the filter covers all four movement kinds (sales, sales returns,
			// purchases, purchase returns), each with its own date range. Without a grouping, only
			// sales and sales returns are covered.
			if (groupBy != null) {
				adicionarFiltroPersonalizadoComprasVendasComData(config, sql.getSqlBuf(), manualAlias);
				GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));
			}else {
				adicionarFiltroPersonalizadoVendas(config, sql.getSqlBuf(), manualAlias);
				GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));
			}
		}else {
			adicionarFiltroPersonalizadoComprasVendasComData(config, sql.getSqlBuf(), manualAlias);
			EntityDAO.CompiledCriteria filtroProdutos = config.loadFilter("_filtro.produtos", config.getCodConfigConsolidacao(), manualAlias);
			GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroProdutos);
		}

		// The search text must match the sign filter in queMargem.sql exactly, or nothing is
		// replaced. If both flags are false, the query still keeps sales only.
		if (buscarCompras && buscarVendas) {
			StringUtils.replaceString("/*[*/AND TGFTOP.GOLSINAL = -1/*]*/", "/*[*/AND TGFTOP.GOLSINAL IN (-1,1)/*]*/", sql.getSqlBuf());
		} else if (buscarCompras) {
			StringUtils.replaceString("/*[*/AND TGFTOP.GOLSINAL = -1/*]*/", "/*[*/AND TGFTOP.GOLSINAL = 1/*]*/", sql.getSqlBuf());
		}
		
		boolean manterTGFVEN = groupBy != null && groupBy.contains("TGFVEN.APELIDO");
		// This runs before the consolidation branch, so both paths get the same adjustments.
		atualizarQuery(sql, manterTGFVEN);
		// The consolidation path returns early. It fills the fields and the GROUP BY itself and
		// never reaches the steps below.
		if (config.isConsolidacao()) {
			return adicionarPisCofinsQueMargem(sql, fieldsExp, config, manualAlias);
		}
		
		// When a configurable is set, the fields placeholder and the GROUP BY are left as they are
		// here.
		if (this.margemContribuicaoConfigurable == null) {	
			StringUtils.replaceString("/* ${campos} */", fieldsExp, sql.getSqlBuf(), false);
		}
		
		// This filter is appended after the WHERE clause and must come before any GROUP BY.
		if(isAnaliseGiroProduto) {
			sql.appendSql(this.filtroDesempenhoProdutos);
		}
		
		// GROUP BY //
		if (groupBy != null) {
			if (this.margemContribuicaoConfigurable == null) {	
				sql.appendSql(" GROUP BY ").appendSql(groupBy);
				// Grouping also by GOLSINAL keeps rows of opposite sign in separate rows.
				if(!isAnaliseGiroProduto) {
					sql.appendSql(" , TGFTOP.GOLSINAL ");
				}
			}
		}else if ("MES".equals(tipoAgrupamento)){
			sql.appendSql(" GROUP BY ").appendSql(dateExpressionMonth);
			sql.appendSql(" ORDER BY ").appendSql(dateExpressionMonth); 
		} else {
			sql.appendSql(" GROUP BY ").appendSql(dateExpression);
			// dateExpression starts with a space, so "ORDER BY" needs none of its own.
			sql.appendSql(" ORDER BY").appendSql(dateExpression);
		}
		
		return sql;
	}	
	
	/**
	 * No date bounds are added here. The last branch lets every row with GOLSINAL other than -1
	 * through without a custom filter.
	 */
	private void adicionarFiltroPersonalizadoComprasVendas(GerenteOnLineConfig config, StringBuffer sql, Map<String, String> manualAlias) throws Exception {

		EntityDAO.CompiledCriteria filtroVendas = config.loadFilter("_filtro.vendas", config.getCodConfigConsolidacao(), manualAlias);
		EntityDAO.CompiledCriteria filtroDevVendas = config.loadFilter("_filtro.devVendas", config.getCodConfigConsolidacao(), manualAlias);

		sql.append(" AND ((TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = 1");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroVendas);

		sql.append(" ) OR (TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevVendas);

		sql.append(" ) OR (TGFTOP.GOLSINAL <> -1))");
	}
	
	/**
	 * This builds one OR branch for each GOLSINAL/GOLDEV pair, and each branch checks :DTINI and
	 * :DTFIN against its own date type.
	 */
	public void adicionarFiltroPersonalizadoComprasVendasComData(GerenteOnLineConfig config, StringBuffer sql, Map<String, String> manualAlias) throws Exception {

		EntityDAO.CompiledCriteria filtroVendas = config.loadFilter("_filtro.vendas", config.getCodConfigConsolidacao(), manualAlias);
		EntityDAO.CompiledCriteria filtroDevVendas = config.loadFilter("_filtro.devVendas", config.getCodConfigConsolidacao(), manualAlias);
		EntityDAO.CompiledCriteria filtroCompras = config.loadFilter("_filtro.compras", config.getCodConfigConsolidacao(), manualAlias);
		EntityDAO.CompiledCriteria filtroDevCompras = config.loadFilter("_filtro.devCompras", config.getCodConfigConsolidacao(), manualAlias);

		sql.append(" AND ((TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = 1");
		sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).append(" >= :DTINI");
		sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).append(" <= :DTFIN");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroVendas);

		sql.append(" ) OR (TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1"); 
		sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda())).append(" >= :DTINI");
		sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda())).append(" <= :DTFIN");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevVendas);

		sql.append(" ) OR (TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = 1");
		sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataCompra())).append(" >= :DTINI");
		sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataCompra())).append(" <= :DTFIN");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroCompras);

		sql.append(" ) OR (TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = -1"); 
		sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevCompra())).append(" >= :DTINI");
		sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevCompra())).append(" <= :DTFIN");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevCompras);

		sql.append(" )) ");
	}

	public void adicionarFiltroPersonalizadoVendas(GerenteOnLineConfig config, StringBuffer sql, Map<String, String> manualAlias) throws Exception {

		EntityDAO.CompiledCriteria filtroVendas = config.loadFilter("_filtro.vendas", config.getCodConfigConsolidacao(), manualAlias);
		EntityDAO.CompiledCriteria filtroDevVendas = config.loadFilter("_filtro.devVendas", config.getCodConfigConsolidacao(), manualAlias);

		sql.append(" AND ((TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = 1");
		sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).append(" >= :DTINI");
		sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).append(" <= :DTFIN");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroVendas);

		sql.append(" ) OR (TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1"); 
		sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda())).append(" >= :DTINI");
		sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda())).append(" <= :DTFIN");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevVendas);

		sql.append(" )) ");
	}
	
	private NativeSql adicionarPisCofinsQueMargem(NativeSql sql, String margemFieldsExp, GerenteOnLineConfig config, Map<String, String> manualAlias) throws Exception {
		
		String dtQuery = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()); 
		String dtQueryDev = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda());
		String dtQueryCompra = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataCompra()); 
		String dtQueryDevCompra = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevCompra());
		
		// The query is copied here because the buffer of sql is later replaced by the union.
		StringBuffer queryMargem = new StringBuffer(sql.getSqlBuf());
		//data margem
		queryMargem.append("  GROUP BY onlydate(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev);
		// When purchases are included, purchase rows and purchase return rows are dated by their
		// own date types. Without this, they would fall to the sale date.
		if(buscarCompras){
			queryMargem.append(" WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDevCompra);
			queryMargem.append(" WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV =  1 THEN ").append(dtQueryCompra);
		}
		queryMargem.append(" ELSE ").append(dtQuery).append(" END ) ");
		queryMargem.append(config.getGroupByFieldsAsString());
		
		StringBuffer queryPisCofins = new StringBuffer(NativeSql.loadSQLFromResource(this.getClass(), "quePisCofinsConsolidacao.sql"));
		sql.setNamedParameter("FRETERENEG", geraLivTitFrete);
		queryPisCofins.append(" AND (( ");
		// For TIPMOV O, C and D, the entry/exit date is used, falling back to DTNEG. All other
		// movements use DTNEG.
		queryPisCofins.append(" (TGFCAB.TIPMOV IN ('O', 'C', 'D')) ");
		queryPisCofins.append(" AND nullValue(DTENTSAI,DTNEG) >= :DTINI");
		queryPisCofins.append(" AND nullValue(DTENTSAI,DTNEG) <= :DTFIN");
		queryPisCofins.append(" ) OR ( ");
		queryPisCofins.append(" (TGFCAB.TIPMOV NOT IN ('O', 'C', 'D')) ");
		queryPisCofins.append(" AND TGFCAB.DTNEG >= :DTINI");
		queryPisCofins.append(" AND TGFCAB.DTNEG <= :DTFIN");
		queryPisCofins.append(" )) ");
		// Filtros
		adicionarFiltroPersonalizadoComprasVendas(config, queryPisCofins, manualAlias);
		EntityDAO.CompiledCriteria filtroProdutos = config.loadFilter("_filtro.produtos", config.getCodConfigConsolidacao(), manualAlias);

		GerenteOnLineHelper.adicionarFiltroPersonalizado(queryPisCofins, filtroProdutos);
		
		StringBuffer queryPisCofinsRecDesp = new StringBuffer(NativeSql.loadSQLFromResource(this.getClass(), "quePisCofinsConsolidacaoFin.sql"));
		sql.setNamedParameter("FRETERENEG", geraLivTitFrete);
		
		/**
		 * Filtros Rec/Desp
		 */
        if(config.getParamUsaConfigNatRecDesp()){
			appendConfigNatRecDesp(queryPisCofinsRecDesp);
		} else {
    		queryPisCofinsRecDesp.append(" AND TGFFIN.DTNEG >= :DTINI");
    		queryPisCofinsRecDesp.append(" AND TGFFIN.DTNEG <= :DTFIN");
    		StringUtils.replaceString("${USA_NAT_REC_DESP_WHERE}", "", queryPisCofinsRecDesp, false);
		}
        /**
         * Fim filtros Rec/Desp
         */
		
		String detalhesConsolidacao = config.getGroupByFieldsFinAsString()
				.replaceAll("TGFFIN.CODEMP", "TGFFIN.CODEMP, 0 CODPROD, ' ' CONTROLE")
				.replaceAll("TGFFIN.CODLOCALORIG", " 0 CODLOCALORIG")
				.replaceAll("TGFFIN.CODTIPVENDA", " 0 CODTIPVENDA");
		
		// The three SELECT lists are joined by UNION ALL and must match column for column. The
		// financial list above therefore fills product columns with 0 and ' '. For example,
		// "TGFFIN.CODEMP" becomes "TGFFIN.CODEMP, 0 CODPROD, ' ' CONTROLE".
		String pisCofinsExp = "CASE WHEN (TGFCAB.TIPMOV IN ('O', 'C', 'D')) THEN onlydate(nullValue(DTENTSAI,DTNEG)) ELSE onlydate(DTNEG) END  " + config.getGroupByFieldsAsString() + ",";
		String pisCofinsExpFin = "onlydate(" + appendParamDateConfigNatRecDesp(config) + ") AS DATA " 
									+ detalhesConsolidacao
									+ ", ";

		// Without grouping by operation type, CODTIPOPER is set to 0 so rows of different
		// operation types merge in the outer sum.
		if(!config.isAgrupaConsolidacaoPorTOP()) {
			margemFieldsExp = margemFieldsExp.replace("TGFCAB.CODTIPOPER", "0 CODTIPOPER");
			pisCofinsExpFin = pisCofinsExpFin.replace("TGFTOP.CODTIPOPER", "0 CODTIPOPER");
		}
		
		StringUtils.replaceString("/* ${campos} */", margemFieldsExp, queryMargem, false);
		StringUtils.replaceString("/* ${campos} */", pisCofinsExp, queryPisCofins, false);
		StringUtils.replaceString("/* ${campos} */", pisCofinsExpFin, queryPisCofinsRecDesp, false);
		
		unionQueriesPisCofins(sql, config, queryMargem, queryPisCofins, queryPisCofinsRecDesp);
		return sql;
	}

	/**
	 * The outer query sums the three parts per DATA, RECDESP and configured group field. Each part
	 * must therefore expose every summed column and these key columns by name.
	 */
	private void unionQueriesPisCofins(NativeSql sql, GerenteOnLineConfig config, StringBuffer queryMargem, StringBuffer queryPisCofins, StringBuffer queryPisCofinsFin) {
		
		StringBuffer unionSql = new StringBuffer(" SELECT  SUM(CUSTOVARIAVEL) CUSTOVARIAVEL ");
		unionSql.append(", SUM(CUSTOGERENCIAL) CUSTOGERENCIAL ");
		unionSql.append(", SUM(PARTCUSTOFIXO) PARTCUSTOFIXO ");
		unionSql.append(", SUM(VALORVENDA) VALORVENDA ");
		unionSql.append(", SUM(LUCRO) LUCRO ");
		unionSql.append(", SUM(MARGEMCONTRIB) MARGEMCONTRIB ");
		unionSql.append(", SUM(PIS) PIS ");
		unionSql.append(", SUM(COFINS) COFINS ");
		unionSql.append(", SUM(VALORCOMPRA) VALORCOMPRA ");
		unionSql.append(", SUM(QTDNEG) QTDNEGTOTAL ");
		unionSql.append(", SUM(PESO) PESOLIQTOTAL ");
		unionSql.append(", SUM(PESOBRUTO) PESOBRUTOTOTAL ");
		unionSql.append(", SUM(QTDNOTAS) QTDNOTASTOTAL ");
		unionSql.append(", RECDESP ");
		unionSql.append(", DATA ");
		
		for (String groupByField : config.getGroupByFields()) {
			// Group fields are referenced without their table alias, since only the derived table
			// V is in scope.
			groupByField = SQLUtils.removeAlias(groupByField);
			unionSql.append(" , ").append(groupByField);
		}

		unionSql.append(" FROM ( ");
		unionSql.append(queryMargem)
			.append(" UNION ALL ")
			.append(queryPisCofins)
			.append(" UNION ALL ")
			.append(queryPisCofinsFin);
		unionSql.append(" ) V ");
		
		unionSql.append(" GROUP BY DATA, RECDESP ");
		for (String groupByField : config.getGroupByFields()) {
			groupByField = SQLUtils.removeAlias(groupByField);
			unionSql.append(" , ").append(groupByField);
		}
		
		unionSql.append(" ORDER BY DATA ");
		// The union replaces the buffer contents in place, so the named parameters already set on
		// sql stay in effect.
		sql.getSqlBuf().delete(0, sql.getSqlBuf().length()).append(unionSql);
	}

	private String getDtPAtuaCusto() {
		
		String dtPAtuaCusto = ComercialUtils.getCampoParaAtuaCusto(this.paramCampoDtAtualizacaoCusto);
		
		if (StringUtils.isEmpty(dtPAtuaCusto)) {
			return "TGFCAB.DTNEG";
		} else {
			return "TGFCAB." + dtPAtuaCusto;
		}
	}	
	
	/**
	 * This keeps only items whose product has a cost record dated on or before the cost date
	 * column.
	 */
	private void adicionaExistsProdutoComCusto(NativeSql sql) {
		sql.appendSql(" AND EXISTS (");
		sql.appendSql("    SELECT 1 FROM TGFCUS CUS");
		sql.appendSql("             WHERE CUS.CODPROD = ITE.CODPROD ");
		sql.appendSql("              AND CUS.DTATUAL <= ").appendSql(getDtPAtuaCusto()).appendSql(") ");
	}
	
	
}
