package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the sales queries by product and by partner. They read either the consolidated table
 * TGFMGC or the invoice tables, depending on usaTabelaConsolidada.
 */
public class VendasHelper {
	private JdbcWrapper jdbc;
	private GerenteOnLineConfig config;
	private MargemContribuicaoHelper margemContribuicao;
	private boolean paramUsaComissaoMultipla;
	private BigDecimal paramTemComissao;

	private FiltersGOL filtersGOL;
	private boolean usaTabelaConsolidada;
	
	private NativeSql loadQueVendasProdutoFaturamento(boolean mensal, Timestamp dtIni, Timestamp dtFin) throws Exception {
		NativeSql sql = new NativeSql(this.jdbc);
		
		if (usaTabelaConsolidada) {
			sql.loadSql(getClass(), "queGridVendConsolidado.sql");
			
			filtersGOL.addJoinWhereProduto(sql);
			
			Collection<BigDecimal> topProdutos = getProdutos(dtIni, dtFin);
			prepareQueryVendasConsolidado(sql, "TGFMGC.CODPROD", getVendasProdutoExtraColumns( topProdutos ), false);
			
		} else {
			sql.loadSql(this.getClass(), "queFat.sql");
			
			if (filtersGOL != null) {
				filtersGOL.addTableAlias("TGFITE", "ITE");
				filtersGOL.setFazJoinComTGFITE(true);
			}

			prepareQueryVendasProduto(sql, this.margemContribuicao.buildVenda(), mensal, false, dtIni, dtFin, true);
		}
		
		return sql;
	}

	private NativeSql loadQueVendasProdutoMargemContribuicao(boolean mensal, Timestamp dtIni, Timestamp dtFin) throws Exception {
		NativeSql sql = new NativeSql(this.jdbc);
		
		if (usaTabelaConsolidada) {
			sql.loadSql(getClass(), "queGridVendConsolidado.sql");
			
			filtersGOL.addJoinWhereProduto(sql);
			
			Collection<BigDecimal> topProdutos = getProdutos(dtIni, dtFin);
			prepareQueryVendasConsolidado(sql, "TGFMGC.CODPROD", getVendasProdutoExtraColumns( topProdutos ), false);
			
		} else {
			sql.loadSql(this.getClass(), "queMC.sql");
			
			this.margemContribuicao.arrumarQueryCustoPor(sql);
	
			prepareQueryVendasProduto(sql, this.margemContribuicao.buildMargem(true), mensal, false, dtIni, dtFin);
		}

		return sql;
	}

	private NativeSql loadQueVendasProdutoLucro(boolean mensal, Timestamp dtIni, Timestamp dtFin) throws Exception {
		NativeSql sql = new NativeSql(this.jdbc);
		
		if (usaTabelaConsolidada) {
			sql.loadSql(getClass(), "queGridVendConsolidado.sql");
			
			filtersGOL.addJoinWhereProduto(sql);
			
			Collection<BigDecimal> topProdutos = getProdutos(dtIni, dtFin);
			prepareQueryVendasConsolidado(sql, "TGFMGC.CODPROD", getVendasProdutoExtraColumns( topProdutos ), false);
			
		} else {
			sql.loadSql(this.getClass(), "queMC.sql");
			
			this.margemContribuicao.arrumarQueryCustoPor(sql);
	
			prepareQueryVendasProduto(sql, this.margemContribuicao.buildLucro(true), mensal, false, dtIni, dtFin);
		}		

		return sql;
	}

	private NativeSql loadQueVendasProdutoGeral(Timestamp dtIni, Timestamp dtFin) throws Exception {
		NativeSql sql = new NativeSql(this.jdbc);
		
		if (usaTabelaConsolidada) {
			sql.loadSql(getClass(), "queGridVendConsolidado.sql");
			
			filtersGOL.addJoinWhereProduto(sql);
			
			Collection<BigDecimal> topProdutos = getProdutos(dtIni, dtFin);
			prepareQueryVendasConsolidado(sql, "TGFMGC.CODPROD", getVendasProdutoExtraColumns( topProdutos ), true);
			
		} else {
		
			sql.loadSql(this.getClass(), "queGeral.sql");
			this.margemContribuicao.arrumarQueryCustoPor(sql);
			
			// Dialect 1 does not use sub-selects for the cost columns. Instead, it activates the
			// TGFCUS fragments of the query.
			boolean usarSubSelect = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1;
			
			StringBuffer fieldsBuff = new StringBuffer();
			fieldsBuff.append(this.margemContribuicao.buildVenda());
			fieldsBuff.append(", ").append(this.margemContribuicao.buildLucro(usarSubSelect));
			fieldsBuff.append(", ").append(this.margemContribuicao.buildMargem(usarSubSelect));
			fieldsBuff.append(", ").append(this.margemContribuicao.buildCustoGerencial(usarSubSelect));
			fieldsBuff.append(", ").append(this.margemContribuicao.buildCustoVariavel());
			fieldsBuff.append(", ").append(this.margemContribuicao.buildCustoFixo());
			// Remove os comentarios da query quando nao usa sub-select
			if (!usarSubSelect) {
				sql.removeSQLComment("FROM_TGFCUS");
				sql.removeSQLComment("WHERE_TGFCUS");
			}
			prepareQueryVendasProduto(sql, fieldsBuff.toString(), false, true, dtIni, dtFin);
		}
		
		return sql;
	}

	private String getVendasProdutoExtraColumns(Collection<BigDecimal> topProdutos) {
		// A null list means no top-N limit, so the descriptive columns are selected as they are.
		if (topProdutos == null) {
			return "TGFPRO.DESCRPROD, TGFPRO.MARCA, TGFPRO.COMPLDESC";
		} else {
			StringBuffer extraColumns = new StringBuffer(); 
	
			// An empty list gets -1 added so the IN clause built below always has at least one
			// value. This adds to the caller's collection.
			if (topProdutos != null && topProdutos.size() == 0) {
				topProdutos.add(BigDecimal.valueOf(-1));
			}
	
			String inEntities = SQLUtils.buildINClauseByValues("TGFMGC.CODPROD", topProdutos);
			
			// With no column name before it, the last %s is the alias. Only top products show
			// their description; the others get ''. For example: (CASE WHEN (TGFMGC.CODPROD IN
			// (...)) THEN TGFPRO.MARCA ELSE '' END) MARCA.
			String template = "(CASE WHEN (%s) THEN %s ELSE '' END) %s";

			extraColumns.append(String.format(template, inEntities, "TGFPRO.DESCRPROD", "DESCRPROD"));
			extraColumns.append(", ");
			extraColumns.append(String.format(template, inEntities, "TGFPRO.MARCA", "MARCA"));
			extraColumns.append(", ");
			extraColumns.append(String.format(template, inEntities, "TGFPRO.COMPLDESC", "COMPLDESC"));
			
			return extraColumns.toString();
		}
	}

	private String getVendasParceiroExtraColumns(Collection<BigDecimal> topParceiros) throws Exception {
		BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
		// Only a parameter value of exactly zero selects NOMEPARC. A null or any other value
		// selects RAZAOSOCIAL.
		if (nomeRazaoParc == null || BigDecimal.ZERO.compareTo(nomeRazaoParc) != 0) {
			return filtersGOL.isAgrupamentoPorParceiro() ? "TGFPAR.RAZAOSOCIAL" : "MATRIZ.RAZAOSOCIAL";
		} else {
			return filtersGOL.isAgrupamentoPorParceiro() ? "TGFPAR.NOMEPARC" : "MATRIZ.NOMEPARC";
		}
	}

	private void prepareQueryVendasParceiro(NativeSql sql, String fieldsExp, boolean mensal, boolean rentabilidade, Collection<BigDecimal> parceiros) throws Exception {
		// Same rule for partners: an empty collection gets -1 so the IN clause is never empty. The
		// caller's collection is changed too.
		if (parceiros != null && parceiros.isEmpty()) {
			parceiros.add(BigDecimal.ONE.negate());
		}

		// The multiple commission join is enabled only when the commission parameter is positive
		// and multiple commission is in use.
		if (this.paramTemComissao.intValue() > 0 && paramUsaComissaoMultipla) {
			sql.removeSQLComment("LEF_JOIN_TGFCCM");
		}

		ajustaCustoVariavelQueriesVenda(sql);

		if( filtersGOL != null ) {
			filtersGOL.addJoinEstado(sql);

			if (filtersGOL.filtraPorParceiro() || filtersGOL.isAgrupamentoPorMatriz()) {
				filtersGOL.addJoin(sql, "TGFPAR", "/* ${tabelas} */");
			}
		}

		String dataVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda());
		String dataDevVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataDevVenda());

		// This strips the table prefix from the sale date expression, so TGFCAB.X becomes X, for
		// use inside the tax join.
		String nomeCampoData = GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda()).replace("TGFCAB.", "");

		StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", MargemContribuicaoHelper.getLeftJoinImpostos(nomeCampoData, true, false), sql.getSqlBuf(), false);

		String inParceiros = null;
		if (parceiros != null) {
			if (filtersGOL.isAgrupamentoPorParceiro()) {
				inParceiros = SQLUtils.buildINClauseByValues("TGFCAB.CODPARC", parceiros);
			} else {
				inParceiros = SQLUtils.buildINClauseByValues("TGFPAR.CODPARCMATRIZ", parceiros);
			}
		}

		StringBuffer fieldsBuff = new StringBuffer();
		fieldsBuff.append(fieldsExp);

		StringBuffer codParcExpBuff = new StringBuffer();
		if (inParceiros != null) {
			if (filtersGOL != null && !filtersGOL.isAgrupamentoPorParceiro()) {
				// Partners outside the top list, and those with no CODPARCMATRIZ, all fall under
				// the code 999999. For example, with a list of 10 and 25, partner 40 reports as
				// 999999.
				codParcExpBuff.append("(CASE WHEN TGFPAR.CODPARCMATRIZ IS NULL THEN ").append("999999");
				codParcExpBuff.append(" WHEN ");
				codParcExpBuff.append(inParceiros);
				codParcExpBuff.append(" THEN TGFPAR.CODPARCMATRIZ");
			} else {
				codParcExpBuff.append("(CASE WHEN ");
				codParcExpBuff.append(inParceiros);
				codParcExpBuff.append(" THEN TGFCAB.CODPARC");
			}
			codParcExpBuff.append(" ELSE ").append("999999").append(" END)");
		} else {
			if (filtersGOL != null && !filtersGOL.isAgrupamentoPorParceiro()) {
				codParcExpBuff.append("TGFPAR.CODPARCMATRIZ");
			} else {
				codParcExpBuff.append("TGFCAB.CODPARC");
			}
		}

		// This CODPARC expression is appended again, text for text, to the GROUP BY and the HAVING
		// fragment below. All three must stay identical or the grouping and the selected column
		// will not match.
		fieldsBuff.append(", ").append(codParcExpBuff).append(" AS CODPARC, ");

		StringBuffer razaoSocialExpBuff = null;
		if (rentabilidade) {
			razaoSocialExpBuff = new StringBuffer();
			if (inParceiros != null) {
				razaoSocialExpBuff.append("(CASE WHEN ");
				razaoSocialExpBuff.append(inParceiros);
				razaoSocialExpBuff.append(" THEN TGFPAR.RAZAOSOCIAL");
				razaoSocialExpBuff.append(" ELSE 'OUTROS' END)");
			} else {
				razaoSocialExpBuff.append("TGFPAR.RAZAOSOCIAL");
			}

			fieldsBuff.append(razaoSocialExpBuff);
			fieldsBuff.append(" AS RAZAOSOCIAL");

			// This checks the query text, so any earlier mention of TGFPAR, such as a join added
			// by the filters, skips this join.
			if (sql.getSqlBuf().indexOf("TGFPAR") < 0) {
				StringUtils.replaceString("/* ${TGFCAB} */", "LEFT JOIN TGFPAR TGFPAR ON (TGFPAR.CODPARC = TGFCAB.CODPARC)", sql.getSqlBuf(), false);
			}
		} else {
			if (mensal) {
				fieldsBuff.append(" yearMonth");
			} else {
				fieldsBuff.append(" onlyDate");
			}
			fieldsBuff.append("( CASE WHEN TGFTOP.GOLDEV = -1 THEN " + dataDevVenda + " ELSE "+ dataVenda + " END) AS ANOMES");			
		}

		StringUtils.replaceString("/* ${campos} */", fieldsBuff.toString(), sql.getSqlBuf(), false);

		// Soma os outros valores ao valor da nota
		if (this.config.isSomaOutros()) {
			// This runs after the ${campos} substitution, so VLRNOTA references inside the fields
			// just inserted are rewritten as well.
			StringUtils.replaceString("TGFCAB.VLRNOTA", "(TGFCAB.VLRNOTA + TGFCAB.VLROUTROS)", sql.getSqlBuf(), true);
		}

		if (this.margemContribuicao.getParamTemCusVarTit()) {
			StringUtils.replaceString("/* ${cusVarTit} */", MargemContribuicaoHelper.getCusVarTit(), sql.getSqlBuf(), false);
		}

		// This shadows the config field. Filters here are loaded from a config built for the
		// current user.
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(AuthenticationInfo.getCurrent().getUserID());
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoOperacao", "TGFTOP");
		
		adicionaFiltroVendaEdevolucaoVenda(sql, manualAlias);
		
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());

		if (filtersGOL != null) {
			// The alias and the TGFITE join flag must be set before addWhere, which builds its
			// conditions from them.
			filtersGOL.addTableAlias("TGFITE", "ITE");
			filtersGOL.setFazJoinComTGFITE(true);
			filtersGOL.addWhere(sql, false);
			if (filtersGOL.isAgrupamentoPorMatriz()) {
				sql.appendSql(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
			}
		}

		sql.appendSql(" GROUP BY ").appendSql(codParcExpBuff.toString());

		if (rentabilidade) {
			sql.appendSql(", ").appendSql(razaoSocialExpBuff.toString());
		} else {
			if (mensal) {
				sql.appendSql(", yearMonth");
			} else {
				sql.appendSql(", onlyDate");
			}
			// This is appended right after ", yearMonth" or ", onlyDate" with no space, so it
			// forms the same call as the selected ANOMES column. Returns (GOLDEV = -1) use the
			// return date type and the rest use the sale date type.
			sql.appendSql( "( CASE WHEN TGFTOP.GOLDEV = -1 THEN " + dataDevVenda + " ELSE "+ dataVenda + " END)");
		}

		sql.appendSql("/*$ HAVING ").appendSql(codParcExpBuff.toString()).appendSql(" = :CODPARC $*/");
	}

	private Collection<BigDecimal> getParceiros(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		return getParceiros(dtInicio, dtFim, false);
	}
	
	private Collection<BigDecimal> getParceiros(Timestamp dtInicio, Timestamp dtFim, boolean verNotas) throws Exception {
		// A null result means no partner restriction. The callers then group by the plain CODPARC
		// instead of a top-N CASE expression.
		if ((filtersGOL != null) && (config.getQtdParceiros() == 0)) {
			return null;
		}
		
		// Com a tabela consolidada, os parceiros so sao listados ao ver as notas
		if (usaTabelaConsolidada && !verNotas) {
			return null;
		}

		NativeSql sql = new NativeSql(this.jdbc);

		if (usaTabelaConsolidada) {
			sql.appendSql(" SELECT TGFMGC.CODPARC, SUM(VALORVENDA) FROM TGFMGC /* ${tabelas} */ WHERE TGFMGC.GOLSINAL = -1 ");

			filtersGOL.addJoins(sql);
			filtersGOL.addWhere(sql);

			filtersGOL.addFiltroConfiguracaoConsolidacao(sql);

			sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" >= :DT.INI");
			sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" <= :DT.FIN");
			
			GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFMGC", config.getUserID());

			sql.appendSql(" GROUP BY TGFMGC.CODPARC ORDER BY 2 DESC ");

			// The consolidated branch takes its period from filtersGOL and ignores dtInicio and
			// dtFim.
			sql.setNamedParameter("DT.INI", filtersGOL.getFilterDtini());
			sql.setNamedParameter("DT.FIN", filtersGOL.getFilterDtfim());

		} else {
			sql.loadSql(this.getClass(), "queParceiros.sql");
	
			boolean utilizarRazaoSocial = config.getNomeRazaoSocial() != 0;
	
			if (!filtersGOL.isAgrupamentoPorParceiro()) {
				// These replacements must run before those at 350, which look for the
				// PARMATRIZ.NOMEPARC text produced here.
				StringUtils.replaceString("PAR.CODPARC", "PARMATRIZ.CODPARC AS CODPARC", sql.getSqlBuf(), false);
				StringUtils.replaceString("PAR.NOMEPARC", "PARMATRIZ.NOMEPARC", sql.getSqlBuf(), false);
			}
	
			if (utilizarRazaoSocial) {
				if (!filtersGOL.isAgrupamentoPorParceiro()) {
					StringUtils.replaceString("PARMATRIZ.NOMEPARC", "PARMATRIZ.RAZAOSOCIAL AS NOMEPARC", sql.getSqlBuf(), false);
				} else {
					StringUtils.replaceString("PAR.NOMEPARC", "PAR.RAZAOSOCIAL AS NOMEPARC", sql.getSqlBuf(), false);
				}
			}
	
			// Returns (GOLDEV = -1) are filtered by the return date type, and sales (GOLDEV = 1)
			// by the sale date type, both against the same period.
			sql.appendSql(" AND (");
			
			sql.appendSql(" (TGFTOP.GOLDEV = -1");		
			sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataDevVenda())).appendSql(" >= :DT.INI");
			sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataDevVenda())).appendSql(" <= :DT.FIN");
			sql.appendSql(")");
			
			sql.appendSql(" OR ");
			
			sql.appendSql(" (TGFTOP.GOLDEV = 1");
			sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda())).appendSql(" >= :DT.INI");
			sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda())).appendSql(" <= :DT.FIN");
			sql.appendSql(")");
			
			sql.appendSql(")");
	
			Map<String, String> manualAlias = new HashMap<String, String>();
			manualAlias.put("CabecalhoNota", "TGFCAB");
			manualAlias.put("ItemNota", "ITE");
			manualAlias.put("Parceiro", "PAR");
			manualAlias.put("ViewCabecalhoNota", "VCA");
			manualAlias.put("TipoNegociacao", "TGFTPV");
			manualAlias.put("TipoOperacao", "TGFTOP");
			manualAlias.put("Produto", "TGFPRO");
			GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.vendas", manualAlias));
			GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));
			GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());

			MargemContribuicaoHelper.eliminarTabela(sql, "TGFTPV");
	
			if (filtersGOL != null) {
				Map<String, String> alias = new HashMap<String, String>();
			    alias.put("TGFPAR", "PAR");
				alias.put("TGFITE", "ITE");

				filtersGOL.addJoinEstado(sql);
				filtersGOL.addWhere(sql.getSqlBuf(), alias, false, false);
			}
	
			if (filtersGOL.isAgrupamentoPorParceiro()) {
				if (utilizarRazaoSocial) {
					sql.appendSql(" GROUP BY PAR.CODPARC, PAR.RAZAOSOCIAL ORDER BY 2 DESC");
				} else {
					sql.appendSql(" GROUP BY PAR.CODPARC, PAR.NOMEPARC ORDER BY 2 DESC");
				}
			} else if (utilizarRazaoSocial) {
				sql.appendSql(" GROUP BY PARMATRIZ.CODPARC, PARMATRIZ.RAZAOSOCIAL ORDER BY 2 DESC");
			} else {
				sql.appendSql(" GROUP BY PARMATRIZ.CODPARC, PARMATRIZ.NOMEPARC ORDER BY 2 DESC");
			}
			
			sql.setNamedParameter("DT.INI", dtInicio);
			sql.setNamedParameter("DT.FIN", dtFim);
		}

		// The ORDER BY 2 DESC above ranks rows by the second column, the summed value in the
		// consolidated query, so this limit keeps the top N partners. In JDBC a limit of 0 means
		// no limit.
		sql.setMaxRows(config.getQtdParceiros());

		Collection<BigDecimal> parceiros = new ArrayList<BigDecimal>();
		ResultSet rset = sql.executeQuery();
		while (rset.next()) {
			// The first selected column is the partner code, in ranking order.
			parceiros.add(rset.getBigDecimal(1));
		}

		return parceiros;
	}	
	
	
}
