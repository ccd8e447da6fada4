package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the sales and purchases totals and the SQL filters applied to them.
 */
public class GerenteOnLineHelper {

	public static Map<GerenteOnLineHelper.TipoData, String> TIPO_DATA_QUERY;

	private JdbcWrapper jdbc;
	private GerenteOnLineConfig config;
	
	private Timestamp dtInicioDia;
	private Timestamp dtFimDia;
	private Timestamp dtInicioMes;
	private String CRs;
	private String TOPs;
	private String cidades;
	private String estados;
	private String empresas;
	private String vendedores;
	private String gerentes;
	private String naturezas;
	private String produtos;
	private String grupoProdutos;
	private String parceiros;
	private String projetos;
	private String regioesVenda;
	private String marcas;
	private boolean removeSQLCommentsGOL;
	private boolean fazJoinComTGFITE;

	/**
	 * Return totals are kept apart from the sales and purchase totals and are not subtracted from
	 * them.
	 */
	public class Resultado {

		public double vista;
		public double prazo;
		public double parcelado;
		public double chequePreDatado;
		public double crediario;
		public double financeira;
		public double cartao;
		public double cartaoDebito;
		public double voucher;
		public double totalDia;
		public double totalDevDia;
		public double totalMes;
		public double totalDevMes;
	}

	public Resultado getVendas(Timestamp dtRef, FiltersGOL filtersGOL) throws Exception {
		atualizarDatas(dtRef);
		NativeSql sqlVendas = montaSqlVendas();

		Resultado vendas = new Resultado();
		ResultSet rsetVendasDia = sqlVendas.executeQuery();
		while (rsetVendasDia.next()) {
			String subTipoVenda = rsetVendasDia.getString(1);
			// A null sum counts as zero, and each row is rounded to 2 decimals before it is added.
			// For example, rows of 100.00 and 50.25 give a totalDia of 150.25.
			double total = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetVendasDia.getBigDecimal(2)), 2).doubleValue();

			vendas.totalDia += total;
			atualizaValorSubTipoResultado(vendas, subTipoVenda, total);
		}

		// The month total reuses the day statement after inserirComentarios edits its buffer, and
		// the statement is rebound to the month-to-date range. Only column 1 of the first row is
		// read.
		inserirComentarios(sqlVendas.getSqlBuf());
		sqlVendas.setNamedParameter("DataTelaI", dtInicioMes);
		sqlVendas.setNamedParameter("DataTelaF", dtFimDia);
		ResultSet rsetVendasMes = sqlVendas.executeQuery();
		if (rsetVendasMes.next()) {
			vendas.totalMes = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetVendasMes.getBigDecimal(1)), 2).doubleValue();
		}
		// Devolucoes no dia
		NativeSql sqlDevVendas = new NativeSql(jdbc);
		sqlDevVendas.loadSql(getClass(), "queDevVda.sql");
		// Both bounds are inclusive and use the date expression chosen by getTipoDataDevVenda.
		sqlDevVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataDevVenda())).appendSql(" >= :DataTelaI");
		sqlDevVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataDevVenda())).appendSql(" <= :DataTelaF");
		Map<String,String> manualAlias = new HashMap<String,String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoOperacao", "TGFTOP");
		adicionarFiltroPersonalizado(sqlDevVendas, config.loadFilter("_filtro.devVendas", manualAlias));
		// queDevVda.sql is shared with purchase returns. GOLSINAL is -1 here and 1 in getCompras,
		// which sets the sign of the returned amount.
		sqlDevVendas.setNamedParameter("GOLSINAL", BigDecimal.valueOf(-1));
		sqlDevVendas.setNamedParameter("DataTelaI", dtInicioDia);
		sqlDevVendas.setNamedParameter("DataTelaF", dtFimDia);
		// Without filtersGOL, returns are filtered only by date and the configured custom filter.
		// The join and where clauses are added once and apply to both the day run and the month
		// run.
		if (filtersGOL != null) {
			filtersGOL.addJoin(sqlDevVendas);
			filtersGOL.addWhere(sqlDevVendas, false);
		}
		ResultSet rsetDevVendasDia = sqlDevVendas.executeQuery();
		if (rsetDevVendasDia.next()) {
			vendas.totalDevDia = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetDevVendasDia.getBigDecimal(1)), 2).doubleValue();
		}

		sqlDevVendas.setNamedParameter("DataTelaI", dtInicioMes);
		sqlDevVendas.setNamedParameter("DataTelaF", dtFimDia);
		if (config.isConsideraImpostoRetidoNota())
			sqlDevVendas.removeSQLComment("VLRRETIDO");
		ResultSet rsetDevVendasMes = sqlDevVendas.executeQuery();
		if (rsetDevVendasMes.next()) {
			vendas.totalDevMes = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetDevVendasMes.getBigDecimal(1)), 2).doubleValue();
		}

		return vendas;
	}

	/**
	 * Per-subtype purchase totals for an arbitrary range. totalDia, totalMes and both return
	 * totals are left at zero.
	 */
	public Resultado getComprasPeriodo(Timestamp dtIni, Timestamp dtFim) throws Exception {

		// The range runs from the start of dtIni's day to the end of dtFim's day.
		dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));
		dtFimDia = getDayEnd(dtFim);
		// These flags stay set on this instance, so any later query filtered through
		// adicionarFiltroRapidoGOL(NativeSql, boolean) on this helper also uses the join fragments
		// instead of EXISTS.
		removeSQLCommentsGOL = true;
		fazJoinComTGFITE = true;

		Resultado compras = new Resultado();
		NativeSql sqlCompras = montaSqlCompras();
		// Once JOIN_TGFITE is active the query returns one row per item, so summing the note value
		// would count each note once per item and include items outside the filter. The item total
		// is summed instead. The replaced text must match the query exactly, including the
		// VLROUTROS term when isSomaOutros is on.
		if(usaValorTotalPorItem()) {			
			String stringToReplace = config.isSomaOutros() ? "TGFCAB.VLRNOTA + TGFCAB.VLROUTROS" : "TGFCAB.VLRNOTA";
			StringUtils.replaceString(stringToReplace, "TGFITE.VLRTOT", sqlCompras.getSqlBuf(), true);
		}
		ResultSet rsetComprasDia = sqlCompras.executeQuery();
		while (rsetComprasDia.next()) {
			String subTipoCompra = rsetComprasDia.getString(1);
			double total = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetComprasDia.getBigDecimal(2)), 2).doubleValue();

			atualizaValorSubTipoResultado(compras, subTipoCompra, total);
		}

		return compras;
	}
	
	private boolean usaValorTotalPorItem() {
		return produtos != null || grupoProdutos != null || marcas != null;
	}

	/**
	 * Uncomments the optional join fragments in the SQL text. TGFPRO is needed only for group or
	 * brand filters. TGFPAR is needed for city, state or region filters. TSICID is needed only for
	 * state filters, which reach it through TGFPAR.
	 */
	private void removeSQLCommentsGOL(NativeSql nativeSql) {
		if ((produtos != null || grupoProdutos != null || marcas != null) && fazJoinComTGFITE)
			nativeSql.removeSQLComment("JOIN_TGFITE");
		if ((grupoProdutos != null || marcas != null) && fazJoinComTGFITE)
			nativeSql.removeSQLComment("JOIN_TGFPRO");

		if (cidades != null || estados != null || regioesVenda != null) {
			nativeSql.removeSQLComment("FROM_TGFPAR");
			nativeSql.removeSQLComment("WHERE_TGFPAR");
		}

		if (estados != null) {
			nativeSql.removeSQLComment("FROM_TSICID");
			nativeSql.removeSQLComment("WHERE_TSICID");
		}
	}

	/**
	 * Adds the join conditions for the tables uncommented by removeSQLCommentsGOL. The TSICID
	 * condition is added whenever states are filtered, whatever fazJoinComTGFPAR says.
	 */
	public void adicionarJoinConditionsFiltroRapidoGOL(NativeSql nativeSQL, boolean fazJoinComTGFPAR, boolean financeiro) {

		String tableAlias = financeiro ? "TGFFIN" : "TGFCAB";		
		if ((cidades != null || estados != null || regioesVenda != null) && fazJoinComTGFPAR)
		    nativeSQL.appendSql(" AND TGFPAR.CODPARC = "+tableAlias+".CODPARC ");
		if (estados != null) 
		    nativeSQL.appendSql(" AND TGFPAR.CODCID = TSICID.CODCID ");
	}

	/**
	 * Builds the filter text with the StringBuilder overload and appends it in one piece.
	 */
	public static void adicionarFiltroRapidoGOL(NativeSql natSql, boolean retornarNotas, boolean financeiro, String CRs, String TOPs, 
			  String cidades, String estados, String empresas, String vendedores, String gerentes, String naturezas, String produtos, String grupoProdutos,
			  String parceiros, String projetos, String regioesVenda, String marcas) {


		StringBuilder sql = new StringBuilder();

		adicionarFiltroRapidoGOL(sql, retornarNotas, financeiro, CRs, TOPs, cidades, estados, empresas, vendedores,
				gerentes, naturezas, produtos, grupoProdutos, parceiros, projetos, regioesVenda, marcas);		
		natSql.appendSql(sql.toString());

	}
	
	/**
	 * With retornarNotas the product filters go inside an EXISTS subquery, so each note stays a
	 * single row. Otherwise the caller's FROM must already list TGFITE, plus TGFPRO for group or
	 * brand filters, and item rows are joined directly. A null filter string means no filter on
	 * that field.
	 */
	public static void adicionarFiltroRapidoGOL(StringBuilder sql, boolean retornarNotas, boolean financeiro, String CRs, String TOPs, 
												String cidades, String estados, String empresas, String vendedores, String gerentes, String naturezas, String produtos, String grupoProdutos,
												String parceiros, String projetos, String regioesVenda, String marcas) {
		
		String tableAlias = financeiro ? "TGFFIN" : "TGFCAB";

		if (temFiltroPorProduto(produtos, grupoProdutos, marcas)
				&& !retornarNotas)
		    sql.append(" AND " + tableAlias + ".NUNOTA = TGFITE.NUNOTA ");
		
		if (cidades != null || estados != null || regioesVenda != null) {
			sql.append(" AND " + tableAlias + ".CODPARC = TGFPAR.CODPARC ");
		}

		if (estados != null) {
			sql.append(" AND TGFPAR.CODCID = TSICID.CODCID ");
		}

		if (produtos != null || grupoProdutos != null || marcas != null) {
			if (retornarNotas) {
				// TGFPRO is only joined in when a product group or brand filter is present
				if (produtos != null && grupoProdutos == null && marcas == null) {
					sql.append(" AND EXISTS (SELECT 1 FROM TGFITE WHERE TGFITE.NUNOTA = ").append(tableAlias).append(".NUNOTA");
				} else {
					sql.append(" AND EXISTS (SELECT 1 FROM TGFITE, TGFPRO WHERE TGFITE.NUNOTA = ").append(tableAlias)
							.append(".NUNOTA AND TGFITE.CODPROD = TGFPRO.CODPROD ");
				}
			}

			if (produtos != null) {
				if (retornarNotas)
					sql.append(" AND "+ SQLUtils.buildINClauseByValues("TGFITE.CODPROD", produtos));
				else
					sql.append(" AND "+ SQLUtils.buildINClauseByValues("TGFITE.CODPROD", produtos));
			}
			if (!retornarNotas && (grupoProdutos != null || marcas != null)) {
				sql.append(" AND TGFITE.CODPROD = TGFPRO.CODPROD");
			}
			if (grupoProdutos != null) {
				if (retornarNotas)
					sql.append(" AND "+ SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", grupoProdutos));
				else
					sql.append(" AND "+ SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", grupoProdutos));
			}
			// Brand values are quoted in the IN list. The other lists are built without quotes.
			if (marcas != null) {
				if (retornarNotas)
					sql.append(" AND "+ SQLUtils.buildINClauseByValuesWithQuotes("TGFPRO.MARCA", marcas));
				else
					sql.append(" AND "+ SQLUtils.buildINClauseByValuesWithQuotes("TGFPRO.MARCA", marcas));
			}

			// Closes the EXISTS opened above. It must come after every item and product condition
			// so that they stay inside the subquery.
			if (retornarNotas)
				sql.append(" ) ");
		}
		if (CRs != null)
			sql.append(" AND "+ SQLUtils.buildINClauseByValues(tableAlias + ".CODCENCUS", CRs));

		if (TOPs != null)
			sql.append(" AND "+ SQLUtils.buildINClauseByValues(tableAlias + ".CODTIPOPER", TOPs));
		if (cidades != null)
			sql.append(" AND "+ SQLUtils.buildINClauseByValues("TGFPAR.CODCID", cidades));
		if (estados != null)
			sql.append(" AND "+ SQLUtils.buildINClauseByValues("TSICID.UF", estados));
		if (empresas != null)
			sql.append(" AND "+ SQLUtils.buildINClauseByValues(tableAlias + ".CODEMP", empresas));
		if (vendedores != null)
			sql.append(" AND "+ SQLUtils.buildINClauseByValues(tableAlias + ".CODVEND", vendedores));
		// Keeps documents whose seller is linked in TGFVEN to one of the listed managers.
		if (gerentes != null)
			sql.append(" AND (").append(tableAlias)
					.append(".CODVEND IN (SELECT CODVEND FROM TGFVEN WHERE " + SQLUtils.buildINClauseByValues("TGFVEN.CODGER", gerentes) + "))");
		if (naturezas != null)
			sql.append(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODNAT", naturezas));
		if (parceiros != null)
			sql.append(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODPARC", parceiros));
		if (projetos != null)
			sql.append(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODPROJ", projetos));
		if (regioesVenda != null)
			sql.append(" AND " + SQLUtils.buildINClauseByValues("TGFPAR.CODREG", regioesVenda));		
	}

	/**
	 * Applies the same filters as the static version, but the EXISTS form is chosen by
	 * fazJoinComTGFITE. When that flag is set, TGFITE, TGFPRO and their join conditions must come
	 * from the uncommented fragments. The filter fields must be set beforehand.
	 */
	public void adicionarFiltroRapidoGOL(NativeSql nativeSql, boolean financeiro) {

		String tableAlias = financeiro ? "TGFFIN" : "TGFCAB";
		if (removeSQLCommentsGOL)
			removeSQLCommentsGOL(nativeSql);

		if (produtos != null || grupoProdutos != null || marcas != null) {
			if (!fazJoinComTGFITE) {
				if (produtos != null && grupoProdutos == null && marcas == null) {
					nativeSql.appendSql(" AND EXISTS (SELECT 1 FROM TGFITE WHERE TGFITE.NUNOTA = ").appendSql(tableAlias).appendSql(".NUNOTA");
				} else {
					nativeSql.appendSql(" AND EXISTS (SELECT 1 FROM TGFITE, TGFPRO WHERE TGFITE.NUNOTA = ").appendSql(tableAlias)
							.appendSql(".NUNOTA AND TGFITE.CODPROD = TGFPRO.CODPROD ");
				}
			}
			if (produtos != null)
				nativeSql.appendSql(" AND "+ SQLUtils.buildINClauseByValues("TGFITE.CODPROD", produtos));

			if (grupoProdutos != null)
				nativeSql.appendSql(" AND "+ SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", grupoProdutos));

			if (marcas != null)
				nativeSql.appendSql(" AND "+ SQLUtils.buildINClauseByValuesWithQuotes("TGFPRO.MARCA", marcas));
			
			if (!fazJoinComTGFITE)
				nativeSql.appendSql(" ) ");
		}

		if (CRs != null)
			nativeSql.appendSql(" AND "+SQLUtils.buildINClauseByValues(tableAlias + ".CODCENCUS", CRs));

		if (TOPs != null)
			nativeSql.appendSql(" AND "+ SQLUtils.buildINClauseByValues(tableAlias + ".CODTIPOPER", TOPs));
		if (cidades != null)
			nativeSql.appendSql(" AND "+ SQLUtils.buildINClauseByValues("TGFPAR.CODCID", cidades));
		if (estados != null)
			nativeSql.appendSql(" AND "+ SQLUtils.buildINClauseByValues("TSICID.UF", estados));
		if (empresas != null)
			nativeSql.appendSql(" AND "+ SQLUtils.buildINClauseByValues(tableAlias + ".CODEMP", empresas));
		if (vendedores != null)
			nativeSql.appendSql(" AND "+ SQLUtils.buildINClauseByValues(tableAlias + ".CODVEND", vendedores));
		if (gerentes != null)
			nativeSql.appendSql(" AND (").appendSql(tableAlias)
					.appendSql(".CODVEND IN (SELECT CODVEND FROM TGFVEN WHERE "+SQLUtils.buildINClauseByValues("TGFVEN.CODGER", gerentes)+"))");
		if (naturezas != null)
			nativeSql.appendSql(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODNAT", naturezas));
		if (parceiros != null)
			nativeSql.appendSql(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODPARC", parceiros));
		if (projetos != null)
			nativeSql.appendSql(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODPROJ", projetos));
		if (regioesVenda != null)
			nativeSql.appendSql(" AND " + SQLUtils.buildINClauseByValues("TGFPAR.CODREG", regioesVenda));
	}

	public static boolean temFiltroPorProduto(String produtos, String grupoProdutos, String marcas) {
		return produtos != null || grupoProdutos != null || marcas != null;
	}

	public Resultado getCompras(Timestamp dtRef) throws Exception {
		return getCompras(dtRef, null);
	}
	
	public Resultado getCompras(Timestamp dtRef, FiltersGOL filtersGOL) throws Exception {
		atualizarDatas(dtRef);
		NativeSql sqlCompras = montaSqlCompras();

		Resultado compras = new Resultado();
		ResultSet rsetComprasDia = sqlCompras.executeQuery();
		while (rsetComprasDia.next()) {
			String subTipoCompra = rsetComprasDia.getString(1);
			double total = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetComprasDia.getBigDecimal(2)), 2).doubleValue();

			compras.totalDia += total;
			atualizaValorSubTipoResultado(compras, subTipoCompra, total);
		}

		inserirComentarios(sqlCompras.getSqlBuf());
		sqlCompras.setNamedParameter("DataTelaI", dtInicioMes);
		sqlCompras.setNamedParameter("DataTelaF", dtFimDia);
		ResultSet rsetComprasMes = sqlCompras.executeQuery();
		if (rsetComprasMes.next()) {
			compras.totalMes = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetComprasMes.getBigDecimal(1)), 2).doubleValue();
		}
		// Devolucoes no dia
		NativeSql sqlDevCompras = new NativeSql(jdbc);
		// This is the same query as sales returns. GOLSINAL is 1 here instead of -1, which flips
		// the sign of the amounts.
		sqlDevCompras.loadSql(getClass(), "queDevVda.sql");
		sqlDevCompras.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataDevCompra())).appendSql(" >= :DataTelaI");
		sqlDevCompras.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataDevCompra())).appendSql(" <= :DataTelaF");
		Map<String,String> manualAlias = new HashMap<String,String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoOperacao", "TGFTOP");
		adicionarFiltroPersonalizado(sqlDevCompras, config.loadFilter("_filtro.devCompras", manualAlias));
		sqlDevCompras.setNamedParameter("GOLSINAL", BigDecimal.ONE);
		sqlDevCompras.setNamedParameter("DataTelaI", dtInicioDia);
		sqlDevCompras.setNamedParameter("DataTelaF", dtFimDia);
		
		if (filtersGOL != null) {
			filtersGOL.addJoin(sqlDevCompras);
			filtersGOL.addWhere(sqlDevCompras, false);
		}
		
		ResultSet rsetDevComprasDia = sqlDevCompras.executeQuery();
		if (rsetDevComprasDia.next()) {
			compras.totalDevDia = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetDevComprasDia.getBigDecimal(1)), 2).doubleValue();
		}

		sqlDevCompras.setNamedParameter("DataTelaI", dtInicioMes);
		sqlDevCompras.setNamedParameter("DataTelaF", dtFimDia);
		ResultSet rsetDevComprasMes = sqlDevCompras.executeQuery();
		if (rsetDevComprasMes.next()) {
			compras.totalDevMes = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetDevComprasMes.getBigDecimal(1)), 2).doubleValue();
		}

		return compras;
	}
}
