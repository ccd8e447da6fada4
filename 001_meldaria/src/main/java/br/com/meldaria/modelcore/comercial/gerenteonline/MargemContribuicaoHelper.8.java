package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import java.util.Map;

public class MargemContribuicaoHelper {
	private JdbcWrapper jdbc;

	private String valor;

	private String filtroData;

	private int paramCampoDtAtualizacaoCusto;

	private FiltersGOL filtersGOL;

	private boolean buscarCompras = false;

	/**
	 * Columns that exist in both TGFRAT and TGFFIN. Filter references to them are moved to RAT
	 * once the rateio table is joined.
	 */
	private static String[] colunasTGFRATeTGFFIN = new String[] { "CODCENCUS", "CODNAT", "CODPARC", "CODPROJ", "CODUSU", "DTALTER", "NUFIN", "NUMCONTRATO", "ORIGEM" };

	/**
	 * No date bounds are added here, because the caller has already limited the dates. Each custom
	 * filter is appended inside its open parenthesis, so it restricts only that branch. The
	 * GOLSINAL <> -1 branch has no custom filter.
	 */
	private void adicionarFiltroPersonalizadoComprasVendas(GerenteOnLineConfig config, StringBuffer sql, Map<String, String> manualAlias) throws Exception {
		EntityDAO.CompiledCriteria filtroVendas = config.loadFilter("_filtro.vendas", config.getCodConfigConsolidacao(), manualAlias);
		EntityDAO.CompiledCriteria filtroDevVendas = config.loadFilter("_filtro.devVendas", config.getCodConfigConsolidacao(), manualAlias);

		//TOP de venda que gera pedido de compra
		sql.append(" AND ((TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = 1" );
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroVendas);
		//TOP de dev de venda que gera pedido de compra
		sql.append(" ) OR (TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1" );
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevVendas);
		//Pedido de compra
		sql.append(" ) OR (TGFTOP.GOLSINAL <> -1))");
	}

	/**
	 * Each of the four TOP kinds is limited by its own configured date column between :DTINI and
	 * :DTFIN. Rows whose GOLSINAL or GOLDEV is not 1 or -1 match no branch and are excluded.
	 */
	public void adicionarFiltroPersonalizadoComprasVendasComData(GerenteOnLineConfig config, StringBuffer sql, Map<String, String> manualAlias) throws Exception {
		EntityDAO.CompiledCriteria filtroVendas = config.loadFilter("_filtro.vendas", config.getCodConfigConsolidacao(), manualAlias);
		EntityDAO.CompiledCriteria filtroDevVendas = config.loadFilter("_filtro.devVendas", config.getCodConfigConsolidacao(), manualAlias);
		EntityDAO.CompiledCriteria filtroCompras = config.loadFilter("_filtro.compras", config.getCodConfigConsolidacao(), manualAlias);
		EntityDAO.CompiledCriteria filtroDevCompras = config.loadFilter("_filtro.devCompras", config.getCodConfigConsolidacao(), manualAlias);

		//TOP de venda que gera pedido de compra
		sql.append(" AND ((TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = 1");
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()) + " >= :DTINI");
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()) + " <= :DTFIN");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroVendas);
		//TOP de dev de venda que gera pedido de compra
		sql.append(" ) OR (TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1");
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda()) + " >= :DTINI");
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda()) + " <= :DTFIN");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevVendas);
		//TOP de compra
		sql.append(" ) OR (TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = 1");
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataCompra()) + " >= :DTINI");
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataCompra()) + " <= :DTFIN");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroCompras);
		//TOP de dev de compra
		sql.append(" ) OR (TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = -1");
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevCompra()) + " >= :DTINI");
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevCompra()) + " <= :DTFIN");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevCompras);

		sql.append(" )) ");
	}

	/**
	 * Same as the version above, but with sales and sale returns only.
	 */
	public void adicionarFiltroPersonalizadoVendas(GerenteOnLineConfig config, StringBuffer sql, Map<String, String> manualAlias) throws Exception {
		EntityDAO.CompiledCriteria filtroVendas = config.loadFilter("_filtro.vendas", config.getCodConfigConsolidacao(), manualAlias);
		EntityDAO.CompiledCriteria filtroDevVendas = config.loadFilter("_filtro.devVendas", config.getCodConfigConsolidacao(), manualAlias);

		sql.append(" AND ((TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = 1" );
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()) + " >= :DTINI");
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()) + " <= :DTFIN");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroVendas);
		sql.append(" ) OR (TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1");
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda()) + " >= :DTINI");
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda()) + " <= :DTFIN");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevVendas);
		sql.append(" )) ");
	}

	private NativeSql adicionarPisCofinsQueMargem(NativeSql sql, String margemFieldsExp, GerenteOnLineConfig config, Map<String, String> manualAlias) throws Exception {
		String dtQuery = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());
		String dtQueryDev = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda());
		String dtQueryCompra  = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataCompra());
		String dtQueryDevCompra  = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevCompra());
		StringBuffer queryMargem = new StringBuffer(sql.getSqlBuf());
		// onlydate drops the time, so rows of the same day are grouped together. Without
		// buscarCompras, purchase TOPs fall into ELSE and use the sale date type.
		queryMargem.append("  GROUP BY onlydate(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev);
		if(buscarCompras) {
			queryMargem.append(" WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDevCompra);
			queryMargem.append(" WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV =  1 THEN ").append(dtQueryCompra);
		}
		queryMargem.append(" ELSE ").append(dtQuery).append(" END ) ");
		queryMargem.append(config.getGroupByFieldsAsString());

		//Query de PIS E COFINS a partir das notas
		StringBuffer queryPisCofins = new StringBuffer(NativeSql.loadSQLFromResource(this.getClass(),"quePisCofinsConsolidacao.sql"));
		// TIPMOV O, C and D are filtered by DTENTSAI, falling back to DTNEG. Other types use
		// DTNEG. The grouping expression at pisCofinsExp uses the same rule, so filtering and
		// grouping agree on the date.
		queryPisCofins.append(" AND (( ");
		queryPisCofins.append(" (TGFCAB.TIPMOV IN ('O', 'C', 'D')) ");
		queryPisCofins.append(" AND nullValue(DTENTSAI,DTNEG) >= :DTINI");
		queryPisCofins.append(" AND nullValue(DTENTSAI,DTNEG) <= :DTFIN");
		queryPisCofins.append(" ) OR ( ");
		queryPisCofins.append(" (TGFCAB.TIPMOV NOT IN ('O', 'C', 'D')) ");
		queryPisCofins.append(" AND TGFCAB.DTNEG >= :DTINI");
		queryPisCofins.append(" AND TGFCAB.DTNEG <= :DTFIN");
		queryPisCofins.append(" )) ");
		adicionarFiltroPersonalizadoComprasVendas(config, queryPisCofins, manualAlias);
		EntityDAO.CompiledCriteria filtroProdutos = config.loadFilter("_filtro.produtos", config.getCodConfigConsolidacao(), manualAlias);
		GerenteOnLineHelper.adicionarFiltroPersonalizado(queryPisCofins, filtroProdutos);

		//Query de PIS E COFINS a partir das receitas/despesas/devoluções de receita/devoluções de despesa
		StringBuffer queryPisCofinsRecDesp = new StringBuffer(NativeSql.loadSQLFromResource(this.getClass(),"quePisCofinsConsolidacaoFin.sql"));
		queryPisCofinsRecDesp.append(" AND TGFFIN.DTNEG >= :DTINI");
		queryPisCofinsRecDesp.append(" AND TGFFIN.DTNEG <= :DTFIN");
		// The finance query has no product, lot, origin location or sale type. Constants fill
		// those columns so the column count lines up with the margin query in the UNION ALL. For
		// example, "TGFFIN.CODEMP" becomes "TGFFIN.CODEMP, 0 CODPROD, ' ' CONTROLE".
		String detalhesConsolidacao = config.getGroupByFieldsFinAsString().replaceAll("TGFFIN.CODEMP", "TGFFIN.CODEMP, 0 CODPROD, ' ' CONTROLE")
					.replaceAll("TGFFIN.CODLOCALORIG", " 0 CODLOCALORIG")
						.replaceAll("TGFFIN.CODTIPVENDA", " 0 CODTIPVENDA"); //Adiciona os campos que constam na queryMargem e que não estão disponiveis na query de RECDESP;
		String pisCofinsExp = "CASE WHEN (TGFCAB.TIPMOV IN ('O', 'C', 'D')) THEN onlydate(nullValue(DTENTSAI,DTNEG)) ELSE onlydate(DTNEG) END  " + config.getGroupByFieldsAsString() + ",";
		String pisCofinsExpFin = "onlydate(TGFFIN.DTNEG) AS DATA " + detalhesConsolidacao + ", ";
		// When consolidation does not group by TOP, the operation type becomes the constant 0 in
		// the margin and finance queries, so all TOPs fall into one group.
		if(!config.isAgrupaConsolidacaoPorTOP()){
			margemFieldsExp = margemFieldsExp.replace("TGFCAB.CODTIPOPER", "0 CODTIPOPER");
			pisCofinsExpFin = pisCofinsExpFin.replace("TGFTOP.CODTIPOPER", "0 CODTIPOPER");
		}
		StringUtils.replaceString("/* ${campos} */", margemFieldsExp, queryMargem, false);
		StringUtils.replaceString("/* ${campos} */", pisCofinsExp, queryPisCofins, false);
		StringUtils.replaceString("/* ${campos} */", pisCofinsExpFin, queryPisCofinsRecDesp, false);

		unionQueriesPisCofins(sql, config, queryMargem, queryPisCofins, queryPisCofinsRecDesp);

		return sql;
	}

	private void unionQueriesPisCofins(NativeSql sql, GerenteOnLineConfig config, StringBuffer queryMargem, StringBuffer queryPisCofins, StringBuffer queryPisCofinsFin) {
		/*SQL do UNION das querys.
		São adicionadas as descrições dos campos, caso o usuário altere a ordem da queryMargem, não influenciara aqui */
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
		// The outer SELECT and the GROUP BY use the same alias-free group fields, so every
		// non-summed column is grouped.
		for (String groupByField : config.getGroupByFields()) {
			groupByField = SQLUtils.removeAlias(groupByField);
			unionSql.append(" , ").append(groupByField);
		}
		unionSql.append(" FROM ( ");
		unionSql.append(queryMargem).append(" UNION ALL ").append(queryPisCofins).append(" UNION ALL ").append(queryPisCofinsFin);
		unionSql.append(" ) V ");
		unionSql.append(" GROUP BY DATA, RECDESP ");
		for (String groupByField : config.getGroupByFields()) {
			groupByField = SQLUtils.removeAlias(groupByField);
			unionSql.append(" , ").append(groupByField);
		}
		unionSql.append(" ORDER BY DATA ");

		// The buffer is rewritten in place, so the NativeSql the caller holds now carries the
		// union query.
		sql.getSqlBuf().delete(0, sql.getSqlBuf().length()).append(unionSql);
	}

	/**
	 * An empty parameter field falls back to the negotiation date.
	 */
	private String getDtPAtuaCusto() {
		String dtPAtuaCusto = ComercialUtils.getCampoParaAtuaCusto(paramCampoDtAtualizacaoCusto);
		if (StringUtils.isEmpty(dtPAtuaCusto)) {
			return "TGFCAB.DTNEG";
		} else {
			return "TGFCAB." + dtPAtuaCusto;
		}
	}

	/**
	 * Keeps only items whose product has a cost record dated on or before the chosen note date.
	 * The outer query must alias the items as ITE.
	 */
	private void adicionaExistsProdutoComCusto(NativeSql sql) {
		sql.appendSql(" AND EXISTS (");
		sql.appendSql("    SELECT 1 FROM TGFCUS CUS");
		sql.appendSql("             WHERE CUS.CODPROD = ITE.CODPROD ");
		sql.appendSql("              AND CUS.DTATUAL <= ").appendSql(getDtPAtuaCusto()).appendSql(") ");
	}

	private NativeSql buildQueGastoFixo(EntityDAO.CompiledCriteria filtro, GerenteOnLineConfig config) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		boolean fazJoinComTGFITE = filtersGOL.isFazJoinComTGFITE();
		// The TGFITE join is switched off while the four branches are built. It is set back at the
		// end so later queries keep the caller's setting.
		filtersGOL.setFazJoinComTGFITE(false);
		sql.appendSql("SELECT SUM(TGFFIN.").appendSql(valor).appendSql(") AS TOTAL");
		sql.appendSql(" FROM TGFFIN");
		// Each branch has its own placeholder index, so addJoin puts the joins into the matching
		// SELECT.
		sql.appendSql("/* ${tabelas}[0] */");
		sql.appendSql(" WHERE TGFFIN.PROVISAO = 'N'");
		sql.appendSql(" AND TGFFIN.RECDESP = -1");
		// Titles that have an 'F' or 'E' rateio, or that match an automatic criterion, are left
		// out here. The later branches count them by percentage, so they are not summed twice.
		sql.appendSql(" AND NOT EXISTS (SELECT RE.NUFIN FROM TGFRAT RE WHERE (RE.ORIGEM = 'F' AND RE.NUFIN = TGFFIN.NUFIN) OR (RE.ORIGEM = 'E' AND RE.NUFIN = TGFFIN.NUNOTA AND TGFFIN.NUNOTA IS NOT NULL))");
		sql.appendSql(" AND NOT EXISTS (SELECT CRI.CODNAT FROM TGFCRI CRI WHERE CRI.AUTOMATICO = 'S' AND CRI.CODNAT = TGFFIN.CODNAT AND CRI.CODCENCUS = TGFFIN.CODCENCUS AND CRI.CODPROJ = TGFFIN.CODPROJ)");

		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
		if (filtersGOL != null) {
			filtersGOL.addJoin(sql, "/* ${tabelas}[0] */");
			filtersGOL.addWhereGastoFixo(sql, true);
		}
		sql.appendSql(filtroData);
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro, "/* ${tabelas}[0] */");
		sql.appendSql(" UNION ALL ");

		// setWhere changes the caller's filter object, so the RAT aliases stay in its WHERE after
		// this method returns. The first branch is built before this, so only it still sees the
		// TGFFIN aliases.
		if (filtro != null) {
			//Altera as referências de alias no Where do filtro
			String whereTGFRAT = this.replaceAliasFinToRat(filtro.getWhere());
			filtro.setWhere(whereTGFRAT);
		}

		// Rateio by the title itself. For example, valor 1000 with PERCRATEIO 25 adds 250.
		sql.appendSql("SELECT SUM(TGFFIN.").appendSql(valor).appendSql(" * RAT.PERCRATEIO / 100) AS TOTAL");
		sql.appendSql(" FROM TGFFIN");
		sql.appendSql(" , TGFRAT RAT");
		sql.appendSql("/* ${tabelas}[1] */");
		sql.appendSql(" WHERE TGFFIN.PROVISAO = 'N'");
		sql.appendSql(" AND TGFFIN.RECDESP = -1");
		sql.appendSql(" AND RAT.ORIGEM = 'F'");
		sql.appendSql(" AND RAT.NUFIN = TGFFIN.NUFIN");
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
		if (filtersGOL != null) {
			filtersGOL.addJoin(sql, "/* ${tabelas}[1] */");
			filtersGOL.addWhereGastoFixo(sql, true);
		}
		sql.appendSql(filtroData);
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro, "/* ${tabelas}[1] */");
		sql.appendSql(" UNION ALL ");
		sql.appendSql("SELECT SUM(TGFFIN.").appendSql(valor).appendSql(" * RAT.PERCRATEIO / 100) AS TOTAL");
		sql.appendSql(" FROM TGFFIN");
		sql.appendSql(", TGFRAT RAT");
		sql.appendSql("/* ${tabelas}[2] */");
		sql.appendSql(" WHERE TGFFIN.PROVISAO = 'N'");
		sql.appendSql(" AND TGFFIN.RECDESP = -1");
		sql.appendSql(" AND TGFFIN.NUNOTA IS NOT NULL");
		// A note rateio ('E') counts only when the title has no own 'F' rateio, so 'F' takes
		// precedence.
		sql.appendSql(" AND NOT EXISTS (SELECT RE.NUFIN FROM TGFRAT RE WHERE RE.ORIGEM = 'F' AND RE.NUFIN = TGFFIN.NUFIN)");
		sql.appendSql(" AND RAT.ORIGEM = 'E'");
		sql.appendSql(" AND RAT.NUFIN = TGFFIN.NUNOTA");
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
		if (filtersGOL != null) {
			filtersGOL.addJoin(sql, "/* ${tabelas}[2] */");
			filtersGOL.addWhereGastoFixo(sql, true);
		}
		sql.appendSql(filtroData);
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro, "/* ${tabelas}[2] */");
		sql.appendSql(" UNION ALL ");
		sql.appendSql("SELECT SUM(TGFFIN.").appendSql(valor).appendSql(" * RAT.PERCRATEIO / 100) AS TOTAL");
		sql.appendSql(" FROM TGFFIN");
		sql.appendSql(", TGFCRI CRI");
		sql.appendSql(", TGFRAT RAT");
		sql.appendSql("/* ${tabelas}[3] */");
		sql.appendSql(" WHERE TGFFIN.PROVISAO = 'N'");
		sql.appendSql(" AND TGFFIN.RECDESP = -1");
		// The automatic criterion applies only when neither an 'F' nor an 'E' rateio exists.
		sql.appendSql(" AND NOT EXISTS (SELECT RE.NUFIN FROM TGFRAT RE WHERE (RE.ORIGEM = 'F' AND RE.NUFIN = TGFFIN.NUFIN) OR (RE.ORIGEM = 'E' AND RE.NUFIN = TGFFIN.NUNOTA))");
		sql.appendSql(" AND CRI.AUTOMATICO = 'S'");
		sql.appendSql(" AND CRI.CODNAT = TGFFIN.CODNAT");
		sql.appendSql(" AND CRI.CODCENCUS = TGFFIN.CODCENCUS");
		sql.appendSql(" AND CRI.CODPROJ = TGFFIN.CODPROJ");
		sql.appendSql(" AND RAT.ORIGEM = 'C'");
		sql.appendSql(" AND RAT.NUFIN = CRI.CODCRITERIO");
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
		if (filtersGOL != null) {
			filtersGOL.addJoin(sql, "/* ${tabelas}[3] */");
			filtersGOL.addWhereGastoFixo(sql, true);
		}
		sql.appendSql(filtroData);
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro, "/* ${tabelas}[3] */");
		filtersGOL.setFazJoinComTGFITE(fazJoinComTGFITE);

		return sql;
	}
	
	/**
	 * Plain text replacement of each shared column, for example TGFFIN.CODPARC becomes
	 * RAT.CODPARC. Null or empty input is returned unchanged.
	 */
	private String replaceAliasFinToRat(String expression) {
		if (StringUtils.isEmpty(expression)) {
			return expression;
		}
		StringBuffer buf = new StringBuffer(expression);
		for (String column : colunasTGFRATeTGFFIN) {
			StringUtils.replaceString("TGFFIN." + column, "RAT." + column, buf);
		}
		return buf.toString();
	}
}
