package br.com.meldaria.modelcore.comercial.gerenteonline;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VendasHelper {
	private JdbcWrapper jdbc;
	private GerenteOnLineConfig config;
	private MargemContribuicaoHelper margemContribuicao;
	private boolean paramUsaComissaoMultipla;

	private BigDecimal paramTemComissao;

	private FiltersGOL filtersGOL;

	private boolean usaTabelaConsolidada;

	/**
	 * Builds a CODPARC IN or NOT IN clause with one named parameter per partner, PARC_0, PARC_1
	 * and so on.
	 */
	private void appendParceiros(NativeSql sql, Collection<BigDecimal> parceiros, boolean isInclusive){
		if(isInclusive){
			sql.appendSql(" AND TGFCAB.CODPARC IN (");
		}else{
			sql.appendSql(" AND TGFCAB.CODPARC NOT IN (");
		}

		// An empty collection yields "(-1)" so the statement stays valid SQL.
		if(parceiros.isEmpty()){
			sql.appendSql("-1");
		}else {
			int index = 0;

			for (Iterator<BigDecimal> iterator = parceiros.iterator(); iterator.hasNext();) {
				BigDecimal codParc = iterator.next();
				String param = ":PARC_" + index;
				sql.appendSql(param);
				if(iterator.hasNext()){
					sql.appendSql(", ");
				}
				// The name is passed without the leading colon.
				sql.setNamedParameter(param.substring(1), codParc);
				index++;

			}

		}
		sql.appendSql(")");
	}

	private NativeSql processNotasVendasParceiro(String queryResourcePath, BigDecimal codParc, Timestamp dtInicio, Timestamp dtFim) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), queryResourcePath);
		sql.removeSQLComment("FROM_TGFCUS");
		sql.removeSQLComment("WHERE_TGFCUS");
		margemContribuicao.arrumarQueryCustoPor(sql);
		if (filtersGOL != null) {
			filtersGOL.addJoinEstado(sql);
			sql.removeSQLComment("NOVO_GOL_DETALHES");
		}
		StringUtils.replaceString("/* ${campos} */", " DISTINCT TGFCAB.NUNOTA, TGFCAB.CODVEND, TGFVEN.APELIDO, TGFCAB.DTNEG, TGFCAB.VLRNOTA ", sql.getSqlBuf(), false);
		sql.appendSql(" AND TGFTOP.BONIFICACAO <> 'S'");
		// BigDecimal.toString keeps the scale, so only an unscaled 999999 selects the "others"
		// branch; 999999.0 does not.
		if ("999999".equals(codParc.toString())) {

			if (filtersGOL == null) {
				appendVendedores(sql, false);
			} else {
				// A null list from getParceiros adds no exclusion at all.
				Collection<BigDecimal> parceiros = getParceiros(filtersGOL.getFilterDtini(), filtersGOL.getFilterDtfim(), true);
				if (parceiros != null) {
					sql.appendSql(" AND (").appendSql(SQLUtils.buildINClauseByValues("TGFCAB.CODPARC NOT", parceiros));
					// With matrix grouping, documents of partners without a matrix are also
					// counted as "others".
					if (filtersGOL.isAgrupamentoPorMatriz())
						sql.appendSql(" OR TGFPAR.CODPARCMATRIZ IS NULL)");
					else
						sql.appendSql(")");
				}
			}
		} else {
			// With matrix grouping, codParc is a matrix code and matches every partner whose
			// CODPARCMATRIZ equals it.
			if (filtersGOL != null && filtersGOL.isAgrupamentoPorMatriz()) {
				sql.appendSql(" AND EXISTS "
						+ " (SELECT TGFPAR.CODPARC FROM TGFPAR "
						+ " MATRIZ WHERE TGFCAB.CODPARC = MATRIZ.CODPARC AND TGFPAR.CODPARCMATRIZ= :CODPARC ) ");
				sql.setNamedParameter("CODPARC", codParc);
			} else {
				sql.appendSql(" AND TGFCAB.CODPARC = :CODPARC");
				sql.setNamedParameter("CODPARC", codParc);
			}
		}
		Map<String, String> manualAlias = new HashMap<>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("ItemNota", "ITE");
		manualAlias.put("ViewCabecalhoNota", "VCA");
		manualAlias.put("Produto", "TGFPRO");
		manualAlias.put("TipoOperacao", "TGFTOP");
		manualAlias.put("TipoNegociacao", "TGFTPV");
		manualAlias.put("Vendedor", "VEN");
		manualAlias.put("Custo", "CUS");
		manualAlias.put("EmpresaFinanceiro", "EMP");
		adicionaFiltroVendaEdevolucaoVenda(sql, manualAlias);

		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));

		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", this.config.getUserID());

		if (filtersGOL != null) {
			filtersGOL.setParceiros(null);
			filtersGOL.addWhere(sql.getSqlBuf(), null, false, true);
		}

		if (config.isSomaOutros()) {
			sql.removeSQLComment("SOMA_OUTROS");
		}

		sql.appendSql(" ORDER BY TGFCAB.DTNEG");
		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	private void prepareQueryVendasGrupo(NativeSql sql, String fieldsExp, boolean mensal, boolean rentabilidade, Collection<BigDecimal> grupos) throws Exception {

		// An empty collection gets -1 so the IN clause is never empty; this adds to the caller's
		// collection, which must therefore be mutable and not null.
		if (grupos.isEmpty())
			grupos.add(BigDecimal.ONE.negate());

		if (paramTemComissao.intValue() > 0 && paramUsaComissaoMultipla)
			sql.removeSQLComment("LEF_JOIN_TGFCCM");

		// The impostos join receives the date column name without its TGFCAB prefix.
		String nomeCampoData = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()).replace("TGFCAB.", "");

		StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", MargemContribuicaoHelper.getLeftJoinImpostos(nomeCampoData, true, false), sql.getSqlBuf(), false);

		String inGrupo = null;
		// With filtersGOL set, the grupos argument is ignored; if it has no product groups, no
		// bucketing is applied.
		if (filtersGOL == null) {
			inGrupo = SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", grupos);
		} else {
			if (filtersGOL.getGrupoProdutos() != null) {
				inGrupo = SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", filtersGOL.getGrupoProdutos());
			}
		}
		StringBuffer fieldsBuff = new StringBuffer();

		// Groups outside the list collapse into 999999, the same code that processNotasVendasGrupo
		// treats as the "others" bucket.
		if (inGrupo != null) {
			fieldsBuff.append("(CASE WHEN ");
			fieldsBuff.append(inGrupo);
			fieldsBuff.append(" THEN TGFPRO.CODGRUPOPROD");
			fieldsBuff.append(" ELSE ").append("999999").append(" END)");
		} else
			fieldsBuff.append("TGFPRO.CODGRUPOPROD");

		// The expression is captured before " AS" is appended so GROUP BY and HAVING repeat
		// exactly the select expression.
		String codGrupoProdExp = fieldsBuff.toString();

		fieldsBuff.append(" AS CODGRUPOPROD,");

		String descrGrupoProdExp = null;
		if (rentabilidade) {
			StringBuffer descrGrupoProdExpBuff = new StringBuffer();

			if (inGrupo != null) {
				descrGrupoProdExpBuff.append("(CASE WHEN ");
				descrGrupoProdExpBuff.append(inGrupo);
				descrGrupoProdExpBuff.append(" THEN GRU.DESCRGRUPOPROD ");
				descrGrupoProdExpBuff.append(" ELSE 'OUTROS' END)");
			} else
				descrGrupoProdExpBuff.append("GRU.DESCRGRUPOPROD");

			descrGrupoProdExp = descrGrupoProdExpBuff.toString();

			fieldsBuff.append(descrGrupoProdExp);

			fieldsBuff.append(" AS DESCRGRUPOPROD,");

			StringUtils.replaceString("/* ${TGFPRO} */", "LEFT JOIN TGFGRU GRU ON (TGFPRO.CODGRUPOPROD = GRU.CODGRUPOPROD)", sql.getSqlBuf(), false);

		} else {
			if (mensal) {
				fieldsBuff.append(" yearMonth");
			} else {
				fieldsBuff.append(" onlyDate");
			}
			fieldsBuff.append("(" + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()) + ") AS ANOMES, ");
		}
		fieldsBuff.append(fieldsExp);

		StringUtils.replaceString("/* ${campos} */", fieldsBuff.toString(), sql.getSqlBuf(), false);

		ajustaCustoVariavelQueriesVenda(sql);

		if (filtersGOL != null) {
			filtersGOL.addTableAlias("TGFITE", "ITE");
			filtersGOL.setFazJoinComTGFITE(true);
			filtersGOL.addJoinEstado(sql);
			filtersGOL.addJoinParceiro(sql);
			filtersGOL.addWhere(sql, false);
		}

		if (margemContribuicao.getParamTemCusVarTit()) {
			StringUtils.replaceString("/* ${cusVarTit} */", MargemContribuicaoHelper.getCusVarTit(), sql.getSqlBuf(), false);
		}

		Map<String, String> manualAlias = new HashMap<>();
		manualAlias.put("ItemNota", "ITE");
		manualAlias.put("Custo", "CUS");
		manualAlias.put("TipoOperacao", "TGFTOP");
		manualAlias.put("CabecalhoNota", "VCA");
		manualAlias.put("EmpresaFinanceiro", "EMP");
		manualAlias.put("TipoNegociacao", "TGFTPV");
		manualAlias.put("Vendedor", "TGFVEN");
		manualAlias.put("Produto", "TGFPRO");
		manualAlias.put("CabecalhoNota", "TGFCAB");
		adicionaFiltroVendaEdevolucaoVenda(sql, manualAlias);

		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));

		// Grouping must repeat the non-aggregated select expressions in the same form.
		sql.appendSql(" GROUP BY ").appendSql(codGrupoProdExp);
		if (rentabilidade) {
			sql.appendSql(", ").appendSql(descrGrupoProdExp);
		} else {
			if (mensal) {
				sql.appendSql(", yearMonth");
			} else {
				sql.appendSql(", onlyDate");
			}
			sql.appendSql("(" + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()) + ")");
		}
		// Optional HAVING clause on the product group expression
		sql.appendSql(" /*$ HAVING ").appendSql(codGrupoProdExp).appendSql(" = :CODGRUPOPROD").appendSql(" $*/");
	}


	private Collection<BigDecimal> getGruposProduto(Timestamp dtIni, Timestamp dtFin) throws Exception {
		return getGruposProduto(dtIni, dtFin, false);
	}

	/**
	 * Returns null when the consolidated table is used, unless verNotasConsolidacao is set;
	 * otherwise a list, empty when no groups are found.
	 */
	private Collection<BigDecimal> getGruposProduto(Timestamp dtIni, Timestamp dtFin, boolean verNotasConsolidacao) throws Exception {
		if (usaTabelaConsolidada && !verNotasConsolidacao) {
			return null;
		}
		NativeSql sql = loadQueGrupos();
		sql.setNamedParameter("DT.INI", dtIni);
		sql.setNamedParameter("DT.FIN", dtFin);

		ResultSet rset = sql.executeQuery();

		Collection<BigDecimal> grupos = new ArrayList<>();

		while (rset.next()) {
			grupos.add(rset.getBigDecimal(1));
		}

		return grupos;
	}

	private NativeSql processNotasVendasGrupo(String queryResourcePath, BigDecimal codGrupoProd, Timestamp dtInicio, Timestamp dtFim) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), queryResourcePath);
		sql.removeSQLComment("FROM_TGFCUS");
		sql.removeSQLComment("WHERE_TGFCUS");
		margemContribuicao.arrumarQueryCustoPor(sql);
		if (filtersGOL != null) {
			sql.removeSQLComment("NOVO_GOL_DETALHES");
			filtersGOL.addWhere(sql.getSqlBuf(), null, false, true);
		}
		StringUtils.replaceString("/* ${campos} */", " DISTINCT TGFCAB.NUNOTA, TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD, TGFCAB.DTNEG, TGFCAB.VLRNOTA ", sql.getSqlBuf(), false);
		StringUtils.replaceString("/* ${tabelas} */", ",TGFGRU " + "/* ${tabelas} */", sql.getSqlBuf(), false);
		sql.appendSql(" AND TGFPRO.CODGRUPOPROD = TGFGRU.CODGRUPOPROD");
		sql.appendSql(" AND TGFTOP.BONIFICACAO <> 'S'");
		if (filtersGOL != null && filtersGOL.getTipoMovimentos() != null) {
			sql.appendSql(" AND " + SQLUtils.buildINClauseByValuesWithQuotes("TGFTOP.TIPMOV", filtersGOL.getTipoMovimentos()));
			// When movement types are given, the GOLSINAL condition is removed by exact text
			// match.
			StringUtils.replaceString("AND TGFTOP.GOLSINAL = -1", "", sql.getSqlBuf());
		}

		if ("999999".equals(codGrupoProd.toString())) {
			sql.appendSql(" AND ");

			if (filtersGOL == null) {
				// The groups query text is inlined as a subquery, so its DT.INI and DT.FIN
				// parameters are bound by the same setNamedParameter calls made at the end of this
				// method.
				NativeSql sqlGrupos = loadQueGrupos();
				sql.appendSql("TGFPRO.CODGRUPOPROD NOT IN (");
				sql.appendSql(sqlGrupos.getSqlBuf().toString());
				sql.appendSql(")");
			} else {
				Collection<BigDecimal> grupos = getGruposProduto(dtInicio, dtFim, true);
				if (grupos != null) {
					sql.appendSql(" (").appendSql(SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD NOT", grupos));
					sql.appendSql(")");

				}
			}
		} else if (filtersGOL == null) {
			sql.appendSql(" AND TGFPRO.CODGRUPOPROD = :CODGRUPOPROD");
			sql.setNamedParameter("CODGRUPOPROD", codGrupoProd);
		} else {
			// A synthetic group code is expanded to the range between its start and end prefixes,
			// both bound as strings.
			sql.appendSql(" AND TGFPRO.CODGRUPOPROD BETWEEN :CODGRUPOPROD AND :CODGRUPOPRODFIN ");
			sql.setNamedParameter("CODGRUPOPROD", String.valueOf(filtersGOL.getPrefixoGrupoProdutoSintetico(codGrupoProd)));
			sql.setNamedParameter("CODGRUPOPRODFIN", String.valueOf(filtersGOL.getPrefixoFinGrupoProdutoSintetico(codGrupoProd)));
		}

		Map<String, String> manualAlias = new HashMap<>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("ItemNota", "ITE");
		manualAlias.put("ViewCabecalhoNota", "VCA");
		manualAlias.put("Produto", "TGFPRO");
		manualAlias.put("TipoOperacao", "TGFTOP");
		manualAlias.put("TipoNegociacao", "TGFTPV");
		manualAlias.put("Vendedor", "VEN");
		manualAlias.put("Custo", "CUS");
		manualAlias.put("EmpresaFinanceiro", "EMP");
		manualAlias.put("GrupoProduto", "TGFGRU");

		adicionaFiltroVendaEdevolucaoVenda(sql, manualAlias);

		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));

		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", this.config.getUserID());
		sql.appendSql(" ORDER BY TGFCAB.DTNEG");
		sql.setNamedParameter("DT.INI", dtInicio);
		// Milliseconds are cleared from the end date here only, so 23:59:59.999 is bound as
		// 23:59:59.000.
		sql.setNamedParameter("DT.FIN", TimeUtils.clearFields(dtFim, new int[] { Calendar.MILLISECOND }));
		return sql;
	}

	/**
	 * Same as the full overload with its last flag set to false.
	 */
	private void prepareQueryVendasMarca(NativeSql sql, String fieldsExp, boolean mensal, boolean rentabilidade, Timestamp dtIni, Timestamp dtFin) throws Exception {
		prepareQueryVendasMarca(sql, fieldsExp, mensal, rentabilidade, dtIni, dtFin, false);
	}


}
