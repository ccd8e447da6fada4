/*
 * Builds and post-processes the contribution-margin sales query grouped by customer profile, by
 * the profile of the parent (MATRIZ) partner, or by economic group. The margin helper calls
 * editQueryMC to fill the query's field placeholder. For profile analyses that method also wraps
 * the query in an outer query that rolls rows up the profile hierarchy. buildResult turns the
 * result set into per-entity maps with ratios and percent-of-total figures, and buildJsonObject
 * serialises those maps. Data comes either from live sales items or from the consolidated TGFMGC
 * table; in the consolidated case, note counts and averages come from a second live query keyed by
 * the same code.
 */
package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean.TipoAnalise;
import br.com.meldaria.modelcore.util.AplicaMascaraUtils;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class DesempenhoProdutosPerfilMix implements MargemContribuicaoConfigurable {

	private MargemContribuicaoHelper mcHelper;
	private FiltersGOL filtersGOL;
	private JdbcWrapper jdbc;

	/**
	 * Registers this instance with the helper it receives, so the helper and this class reference
	 * each other; every query built here uses the same filters and JDBC wrapper.
	 */
	public DesempenhoProdutosPerfilMix(MargemContribuicaoHelper margemHelper, FiltersGOL filtersGOL, JdbcWrapper jdbc) {
		this.mcHelper = margemHelper;
		this.filtersGOL = filtersGOL;
		this.jdbc = jdbc;
		margemHelper.setMargemContribuicaoConfigurable(this);
	}

	@Override
	public void editQueryMC(NativeSql sql, GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, TipoAnalise tipoAnalise, String groupBy) throws Exception {

		// Is true for any dialect code other than 1, and only changes how the helper builds the
		// cost, margin and profit expressions.
		boolean usarSubselect = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1;

		StringBuffer camposSelect = new StringBuffer(groupBy);

		// In live mode each aggregate passes through removeSqlAggregator, so for profile analyses
		// the inner query yields one row per item and groupVendasPerfil takes the totals later;
		// only the economic-group analysis aggregates here.
		if(filtersGOL.isDadosOnline()) {
			String venda = mcHelper.buildVenda();
			camposSelect.append(", ").append(removeSqlAggregator(venda, tipoAnalise));

			camposSelect.append(", ").append(removeSqlAggregator(mcHelper.buildCustoVariavel(), tipoAnalise));
			camposSelect.append(", ").append(removeSqlAggregator(mcHelper.buildCustoGerencial(usarSubselect), tipoAnalise));
			camposSelect.append(", ").append(removeSqlAggregator(mcHelper.buildMargem(usarSubselect), tipoAnalise));
			camposSelect.append(", ").append(removeSqlAggregator(mcHelper.buildLucro(usarSubselect), tipoAnalise));

			camposSelect.append(", ").append(removeSqlAggregator("SUM(ITE.QTDNEG * TGFTOP.GOLDEV) AS QTDNEG", tipoAnalise));
			// MULTIPLICADO PELO GOLDEV
			camposSelect.append(", ").append(removeSqlAggregator("AVG(ITE.QTDNEG * TGFTOP.GOLDEV) AS QTDNEGMEDIA", tipoAnalise));

			camposSelect.append(", ").append(removeSqlAggregator("SUM(nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG * TGFTOP.GOLDEV) AS PESOLIQ", tipoAnalise));
			camposSelect.append(", ").append(removeSqlAggregator("SUM(nullvalue(TGFPRO.PESOBRUTO, 0) * ITE.QTDNEG * TGFTOP.GOLDEV) AS PESOBRUTO", tipoAnalise));
			// With the aggregator stripped this becomes "(1) AS QTDREGISTROS", a constant 1 per
			// row, which the wrapper's SUM turns back into a row count.
			camposSelect.append(", ").append(removeSqlAggregator("COUNT(1) AS QTDREGISTROS", tipoAnalise));

			if(tipoAnalise == TipoAnalise.GRUPO_ECONOMICO) {
				// Grupo Econômico: obtém as quantidades de pedidos e clientes
				camposSelect.append(", ").append("(COUNT(DISTINCT TGFCAB.NUNOTA)) AS QTDNOTAS");
				// Counts active customer partners sharing the row's economic group, treating a
				// null group on both sides as a match, so partners without a group are counted
				// together.
				camposSelect.append(", ").append("(SELECT COUNT(1) FROM TGFPAR PAR2 WHERE PAR2.ATIVO = 'S' AND PAR2.CLIENTE = 'S' AND (PAR2.CODPARCGRUECONOMICO = TGFPAR.CODPARCGRUECONOMICO OR (PAR2.CODPARCGRUECONOMICO IS NULL AND TGFPAR.CODPARCGRUECONOMICO IS NULL ))) AS QTDCLIENTESPERFILGRU");
				camposSelect.append(", ").append("(COUNT(DISTINCT TGFCAB.CODPARC)) AS QTDCLIENTES");
				// Average ticket is the sale expression, stripped of its alias, divided by the
				// distinct note count; for example, 9000 in sales over 3 notes gives 3000.
				camposSelect.append(", ").append(venda.replace(" AS VALORVENDA", "")).append(" / COUNT (DISTINCT TGFCAB.NUNOTA) AS VALORMEDIO");
			} else {
				camposSelect.append(", ").append("TGFCAB.NUNOTA NUNOTA"); // Para que seja possivel contar
																		  // quantas notas existem por perfil
				camposSelect.append(", ").append("TGFCAB.CODPARC CODPARC"); // Para que seja possivel contar quantos
																			// clientes existem por perfil
			}

		} else {
			// Usa a tabela consolidada
			camposSelect.append(" , ").append(removeSqlAggregator("SUM(TGFMGC.VALORVENDA ) AS VALORVENDA ", tipoAnalise));
			// Uses the same strip-and-resum pattern on the consolidated columns. This branch
			// selects no NUNOTA, so buildResult takes note counts from
			// buildDadosOnlineDaConsolidacao instead.
			camposSelect.append(" , ").append(removeSqlAggregator("SUM(TGFMGC.CUSTOVAR ) AS CUSTOVARIAVEL ", tipoAnalise));
			camposSelect.append(" , ").append(removeSqlAggregator("SUM(TGFMGC.CUSTOGER ) AS CUSTOGERENCIAL ", tipoAnalise));
			camposSelect.append(" , ").append(removeSqlAggregator("SUM(TGFMGC.MARGEMCONTRIB ) AS MARGEMCONTRIB ", tipoAnalise));
			camposSelect.append(" , ").append(removeSqlAggregator("SUM(TGFMGC.LUCRO ) AS LUCRO ", tipoAnalise));
			camposSelect.append(" , ").append(removeSqlAggregator("SUM(TGFMGC.QTDNEGTOTAL * TGFMGC.GOLDEV) AS QTDNEG", tipoAnalise));
			camposSelect.append(" , ").append(removeSqlAggregator("AVG(TGFMGC.QTDNEGTOTAL * TGFMGC.GOLDEV) AS QTDNEGMEDIA", tipoAnalise));
			
			camposSelect.append(" , ").append(removeSqlAggregator("SUM(nullvalue(TGFMGC.PESOLIQTOTAL,0) * TGFMGC.GOLDEV) AS PESOLIQ", tipoAnalise));
			camposSelect.append(" , ").append(removeSqlAggregator("SUM(nullvalue(TGFMGC.PESOBRUTOTOTAL, 0) * TGFMGC.GOLDEV) AS PESOBRUTO", tipoAnalise));

			if(tipoAnalise == TipoAnalise.GRUPO_ECONOMICO) {
				camposSelect.append(", ").append("(SELECT COUNT(1) FROM TGFPAR PAR2 WHERE PAR2.ATIVO = 'S' AND PAR2.CLIENTE = 'S' AND (PAR2.CODPARCGRUECONOMICO = TGFPAR.CODPARCGRUECONOMICO OR (PAR2.CODPARCGRUECONOMICO IS NULL AND TGFPAR.CODPARCGRUECONOMICO IS NULL ))) AS QTDCLIENTESPERFILGRU");
				camposSelect.append(", ").append("(COUNT(DISTINCT TGFMGC.CODPARC)) AS QTDCLIENTES");
			} else {
				camposSelect.append(", ").append("TGFMGC.CODPARC CODPARC"); // Para que seja possivel contar quantos
																			// clientes existem por perfil
			}
			// These filters go onto the query text before the placeholder is filled, keeping only
			// rows with RECDESP 0 and a positive total quantity.
			sql.appendSql(" AND TGFMGC.RECDESP = 0 ");
			sql.appendSql(" AND TGFMGC.QTDNEGTOTAL > 0 ");
			// Habilita o trecho da TGFPAR que está comentado no SQL
			sql.removeSQLComment("$INCLUIR_TGFPAR$");
		}

		// setJoins and the placeholder replacement must run before groupVendasPerfil, because that
		// method copies the current buffer verbatim into its subquery.
		setJoins(sql, tipoAnalise);

		StringUtils.replaceString("/* ${campos} */", camposSelect.toString(), sql.getSqlBuf(), false);

		// The economic-group query is already aggregated, so it only needs GROUP BY and ORDER BY
		// on the caller's columns.
		if(tipoAnalise == TipoAnalise.GRUPO_ECONOMICO) {
			sql.appendSql(" GROUP BY " + groupBy);
			sql.appendSql(" ORDER BY " + groupBy);
		} else if(filtersGOL.isDadosOnline()) {
			String[] sumColumns = { "VALORVENDA","CUSTOVARIAVEL", "CUSTOGERENCIAL", "MARGEMCONTRIB", "LUCRO",
									"QTDNEG", "PESOLIQ", "PESOBRUTO", "QTDREGISTROS" };
			// Only the wrapper can compute these, because COUNT(DISTINCT) over notes and customers
			// must see the unaggregated item rows; VALORMEDIO is total sales over distinct notes.
			String extraColumns = " AVG(QTDNEG) QTDNEGMEDIA, COUNT (DISTINCT CODPARC) AS QTDCLIENTES, COUNT (DISTINCT NUNOTA) QTDNOTAS, SUM(VALORVENDA) / COUNT (DISTINCT NUNOTA) AS VALORMEDIO ";
			groupVendasPerfil(sql, filtersGOL.getAgrupamentoMascara(), sumColumns, extraColumns);
		} else {
			String[] sumColumns = { "VALORVENDA", "CUSTOVARIAVEL", "CUSTOGERENCIAL", "MARGEMCONTRIB", "LUCRO"
									, "QTDNEG"
									, "QTDNEGMEDIA", "PESOLIQ", "PESOBRUTO" };
			// In consolidated mode QTDNEGMEDIA is summed rather than averaged, and only customers
			// are counted; buildResult replaces notes and averages with live figures.
			String extraColumns = "  COUNT (DISTINCT CODPARC) AS QTDCLIENTES ";
			groupVendasPerfil(sql, filtersGOL.getAgrupamentoMascara(), sumColumns, extraColumns);
		}

	}

	/**
	 * For the parent-partner profile, rewrites the profile join to compare with MATRIZ.CODTIPPARC
	 * and then adds the filter's joins. For economic group it only adds joins, and other analysis
	 * types leave the SQL unchanged.
	 */
	private void setJoins(NativeSql sql, TipoAnalise tipoAnalise) {
		if(tipoAnalise == TipoAnalise.PERFIL_CLIENTE_MATRIZ) {
			// Usa o perfil do parceiro matriz
			StringUtils.replaceString("AND TGFTPP.CODTIPPARC = TGFPAR.CODTIPPARC",
					"AND TGFTPP.CODTIPPARC = MATRIZ.CODTIPPARC", sql.getSqlBuf());

			DesempenhoProdutosComprasVendasFilter filter = new DesempenhoProdutosComprasVendasFilter();
			filter.setFilterVendasDetalhes("PERFIL_CLIENTE_MATRIZ");
			filter.addJoins(sql);
		} else if(tipoAnalise == TipoAnalise.GRUPO_ECONOMICO) {
			DesempenhoProdutosComprasVendasFilter filter = new DesempenhoProdutosComprasVendasFilter();
			filter.setFilterVendasDetalhes("GRUPO_ECONOMICO");
			filter.addJoins(sql);
		}

	}

	/**
	 * Outside the economic-group analysis, removes the first SUM, AVG or COUNT keyword on each
	 * line and keeps the text around it; for example, "AVG(X * Y) AS M" becomes "(X * Y) AS M".
	 */
	private String removeSqlAggregator(String select, TipoAnalise tipoAnalise) {
		if(tipoAnalise != TipoAnalise.GRUPO_ECONOMICO) {
			return select.replaceAll("(SUM|AVG|COUNT)(.*)", "$2");
		}

		return select;
	}

	@Override
	public void buildResult(Map<String, Map> result, ResultSet rset, Timestamp dtInicial, Timestamp dtFinal, GerenteOnLineConfig config,
			TipoAnalise tipoAnalise, String groupBy) throws Exception {
		// The key column is the first comma-separated groupBy entry and the description column the
		// second, both passed through SQLUtils.removeAlias; with no comma there is no description
		// column.
		String key = SQLUtils.removeAlias(groupBy.split(",")[0]);
		String descricao = groupBy.contains(",") ? SQLUtils.removeAlias(groupBy.split(",")[1]) : null;

		// For MARCA the key column is fixed to MARCA, whatever groupBy holds.
		if(tipoAnalise == TipoAnalise.MARCA) {
			key = "MARCA";
		}

		BigDecimal grandTotalVrVenda = BigDecimal.ZERO; // Totalizadores
		BigDecimal grandTotalMargemContrib = BigDecimal.ZERO; // Totalizadores
		BigDecimal grandTotalMargemContribUnit = BigDecimal.ZERO; // Totalizadores
		BigDecimal grandTotalLucro = BigDecimal.ZERO; // Totalizadores

		Map<String, Map<String, Object>> dadosOnlineDaConsolidacao = null;
		// In consolidated mode the live figures are loaded once, before the loop, and each row
		// looks them up by its key column read as a string.
		if(!filtersGOL.isDadosOnline()) {
			dadosOnlineDaConsolidacao = buildDadosOnlineDaConsolidacao(config, dtInicial, dtFinal, tipoAnalise);
		}

		while (rset.next()) {

			Map<String, Object> onlineData = null;
			if(dadosOnlineDaConsolidacao != null) {
				onlineData = dadosOnlineDaConsolidacao.get(rset.getString(key));
			}

			// agrupamentos
			Map<String, Object> data = new HashMap<String, Object>();

			data.put("VALORVENDA", rset.getBigDecimal("VALORVENDA"));
			data.put("CUSTOVARIAVEL", rset.getBigDecimal("CUSTOVARIAVEL"));
			data.put("CUSTOGERENCIAL", rset.getBigDecimal("CUSTOGERENCIAL"));
			data.put("MARGEMCONTRIB", rset.getBigDecimal("MARGEMCONTRIB"));
			// Stays zero unless QTDNEG is present and non-zero; otherwise, for example, a margin
			// of 500 over a quantity of 200 gives 2.5.
			data.put("MARGEMCONTRIBUNIT", BigDecimal.ZERO); // Caso nao calcule a quantidade, a margem tb fica zerada
			data.put("LUCRO", rset.getBigDecimal("LUCRO"));
			if(rset.getBigDecimal("QTDNEG") != null && BigDecimal.ZERO.compareTo(rset.getBigDecimal("QTDNEG")) != 0) {
				data.put("MARGEMCONTRIBUNIT",
						rset.getBigDecimal("MARGEMCONTRIB").divide(rset.getBigDecimal("QTDNEG"), BigDecimalUtil.MATH_CTX));
			}

			if(filtersGOL.isDadosOnline()) {
				data.put("QTDNEGMEDIA", rset.getBigDecimal("QTDNEGMEDIA"));
				data.put("QTDREGISTROS", rset.getInt("QTDREGISTROS"));
				data.put("QTDNOTAS", rset.getBigDecimal("QTDNOTAS"));
				data.put("VALORMEDIO", rset.getBigDecimal("VALORMEDIO"));
			} else {
				// A row with no matching live entry gets zeros. Otherwise VALORMEDIO is
				// consolidated sales divided by the live note count; for example, 1000 over 4
				// notes gives 250.
				data.put("QTDNEGMEDIA", onlineData != null ? onlineData.get("QTDNEGMEDIA") : BigDecimal.ZERO);
				data.put("QTDNOTAS", onlineData != null ? onlineData.get("QTDNOTAS") : 0L);
				data.put("VALORMEDIO", onlineData != null
						? rset.getBigDecimal("VALORVENDA").divide(BigDecimal.valueOf((Long)onlineData.get("QTDNOTAS")), BigDecimalUtil.MATH_CTX)
						: BigDecimal.ZERO);
				data.put("QTDREGISTROS", onlineData != null ? onlineData.get("QTDREGISTROS") : 0);
			}

			data.put("QTDNEG", rset.getBigDecimal("QTDNEG"));
			data.put("PESOLIQ", rset.getBigDecimal("PESOLIQ"));
			data.put("PESOBRUTO", rset.getBigDecimal("PESOBRUTO"));
			// All weight-based ratios are zero when net weight is null or zero; otherwise margin,
			// sales and average ticket are each divided by net weight.
			if(rset.getBigDecimal("PESOLIQ") == null || rset.getBigDecimal("PESOLIQ").compareTo(BigDecimal.ZERO) == 0) {
				data.put("MCPORPESOLIQ", BigDecimal.ZERO);
				data.put("VALORVENDAPORPESOLIQ", BigDecimal.ZERO);
				data.put("VALORMEDIOPORPESOLIQ", BigDecimal.ZERO);
			} else {
				data.put("MCPORPESOLIQ", rset.getBigDecimal("MARGEMCONTRIB").divide(rset.getBigDecimal("PESOLIQ"), BigDecimalUtil.MATH_CTX));
				data.put("VALORVENDAPORPESOLIQ", rset.getBigDecimal("VALORVENDA").divide(rset.getBigDecimal("PESOLIQ"), BigDecimalUtil.MATH_CTX));
				data.put("VALORMEDIOPORPESOLIQ", ((BigDecimal)data.get("VALORMEDIO")).divide(rset.getBigDecimal("PESOLIQ"), BigDecimalUtil.MATH_CTX));

			}

			// For profile analyses this runs a separate count query for each result row.
			BigDecimal qtdClientesPerfilGru = getQtdClientesPerfilGru(rset, tipoAnalise);
			data.put("QTDCLIENTESPERFILGRU", qtdClientesPerfilGru);
			data.put("QTDCLIENTES", rset.getBigDecimal("QTDCLIENTES"));
			// PERCQTDCLIENTES is the share of the profile's customers that bought; for example, 30
			// of 120 gives 25. It is zero when either count is missing or the base is zero.
			if(rset.getBigDecimal("QTDCLIENTES") == null || qtdClientesPerfilGru == null
					|| qtdClientesPerfilGru.compareTo(BigDecimal.ZERO) == 0) {
				data.put("PERCQTDCLIENTES", BigDecimal.ZERO);
			} else {
				data.put("PERCQTDCLIENTES",
						(rset.getBigDecimal("QTDCLIENTES").divide(qtdClientesPerfilGru, BigDecimalUtil.MATH_CTX))
								.multiply(BigDecimalUtil.CEM_VALUE));
			}

			// CODIGO is stored as a Long, which buildJsonObject casts back. Result is keyed by
			// that number as a string, so a repeated code replaces the earlier entry, while the
			// grand totals still add both rows.
			data.put("CODIGO", rset.getLong(key));
			data.put("DESCRICAO", getDescricao(rset, descricao, tipoAnalise));
			result.put(String.valueOf(rset.getLong(key)), data);

			// The grand totals must be complete before any percentage can be computed, hence the
			// second pass over result.
			grandTotalVrVenda = grandTotalVrVenda.add(rset.getBigDecimal("VALORVENDA"));
			grandTotalMargemContrib = grandTotalMargemContrib.add(rset.getBigDecimal("MARGEMCONTRIB"));
			grandTotalLucro = grandTotalLucro.add(rset.getBigDecimal("LUCRO"));
			grandTotalMargemContribUnit = grandTotalMargemContribUnit.add(((BigDecimal) data.get("MARGEMCONTRIBUNIT")));
		}

		// Calcula os percentuais de cada valor obtido sobre o total
		for (String codEntity : result.keySet()) {
			Map<String, Object> data = result.get(codEntity);

			// Each percentage is value over grand total times 100; for example, 250 of a 1000
			// total gives 25.
			data.put("PERCVALORVENDA", calcPercentValue((BigDecimal) data.get("VALORVENDA"), grandTotalVrVenda));
			data.put("PERCMARGEMCONTRIB", calcPercentValue((BigDecimal) data.get("MARGEMCONTRIB"), grandTotalMargemContrib));
			data.put("PERCLUCRO", calcPercentValue((BigDecimal) data.get("LUCRO"), grandTotalLucro));
			data.put("PERCMARGEMCONTRIBUNIT", calcPercentValue((BigDecimal) data.get("MARGEMCONTRIBUNIT"), grandTotalMargemContribUnit));
		}
	}

	/**
	 * Economic group reads the count already in the row. Other analyses count active customer
	 * partners whose profile code lies in the range covered by the row's profile code, after
	 * masking and truncation to the grouping mask. The parent-partner analysis takes the profile
	 * from the MATRIZ partner through a left join.
	 */
	private BigDecimal getQtdClientesPerfilGru(ResultSet rset, TipoAnalise tipoAnalise) throws Exception {

		if(tipoAnalise == TipoAnalise.GRUPO_ECONOMICO) {
			return rset.getBigDecimal("QTDCLIENTESPERFILGRU");
		} else {
			String mascaraPerfil = (String) MGECoreParameter.getParameter("mge.mascara.perfil");
			// Formata o valor
			String filterValue = formatCodPerfil(rset.getLong("CODTIPPARC"), mascaraPerfil, filtersGOL);

			StringBuffer sqlBuf = new StringBuffer(" SELECT COUNT(1) QTDCLIENTESPERFILGRU FROM TGFPAR WHERE TGFPAR.ATIVO = 'S' AND TGFPAR.CLIENTE = 'S' ");
			String alias = "TGFPAR";

			if(tipoAnalise == TipoAnalise.PERFIL_CLIENTE_MATRIZ) {
				StringUtils.replaceString("FROM TGFPAR", "FROM TGFPAR LEFT JOIN TGFPAR MATRIZ ON (TGFPAR.CODPARCMATRIZ = MATRIZ.CODPARC) ", sqlBuf);
				alias = "MATRIZ";
			}

			// A formatted value of exactly "0" is matched as code 0. Any other value has leading
			// zeros and dots removed, so "01.02" becomes "102", and FiltersGOL turns that into the
			// first and last codes of the range.
			if("0".equals(filterValue)) {
				sqlBuf.append(" AND ").append(alias).append(".CODTIPPARC = 0 ");
			} else {
				String perfil = filterValue.replaceAll("^0*","").replace(".", "");
				sqlBuf.append(" AND ").append(alias).append(".CODTIPPARC BETWEEN ");
				sqlBuf.append(filtersGOL.getPrefixoAgrupamentoItem(new BigDecimal(perfil), "mge.mascara.perfil") + " AND "
						+ filtersGOL.getPrefixoFinAgrupamentoItem(new BigDecimal(perfil), "mge.mascara.perfil"));
			}

			NativeSql sql = new NativeSql(jdbc);
			try {
				sql.appendSql(sqlBuf.toString());
				ResultSet rs = sql.executeQuery(sqlBuf);
				if(rs.next())
					return rs.getBigDecimal("QTDCLIENTESPERFILGRU");

				return BigDecimal.ZERO;
			} finally {
				// Resources are released even when the count query throws.
				NativeSql.releaseResources(sql);
			}

		}

	}

	/**
	 * Escapes < and > in the description. A null description yields an escaped placeholder for
	 * economic group and an empty string for other analysis types.
	 */
	private String getDescricao(ResultSet rset, String descricao, TipoAnalise tipoAnalise) throws SQLException {
		if(rset.getString(descricao) != null) {
			return rset.getString(descricao).replaceAll("<", "&lt;").replaceAll(">", "&gt;");
		}

		if(tipoAnalise == TipoAnalise.GRUPO_ECONOMICO) {
			return "&lt;SEM GRUPO ECONÔMICO&gt;";
		}

		return "";
	}

	/**
	 * Wraps the current query as X and rolls its rows up the TGFTPP parent chain. numeroJoins is
	 * the number of mask levels minus the grouping's levels, or all mask levels when no grouping
	 * is set. Example: a four-level mask grouped at two levels gives numeroJoins 2. G1 joins on
	 * X's code, G2 on G1's parent and G3 on G2's parent. Rows are grouped by
	 * nullValue(G3.CODTIPPARC, nullValue(G2.CODTIPPARC, X.CODTIPPARC)), so the highest ancestor
	 * found is used.
	 */
	private void groupVendasPerfil(NativeSql sql, String agrupamentoGrupoProduto, String[] sumColumns, String resultColumns) throws Exception {
		String mascaraGrupoProduto = (String) MGECoreParameter.getParameter("mge.mascara.grupoproduto");
		int counterNiveisMascara = BuilderHierarqUtil.buildMascara(mascaraGrupoProduto).length;
		int counterNiveisAgrupamento = agrupamentoGrupoProduto != null ? BuilderHierarqUtil.buildMascara(agrupamentoGrupoProduto).length : 0;
		int numeroJoins = counterNiveisMascara - counterNiveisAgrupamento;

		StringBuffer sqlWrapper = new StringBuffer();
		StringBuffer sqlGroupByExpressionCodigo = new StringBuffer();
		StringBuffer sqlGroupByExpressionDesc = new StringBuffer();

		sqlWrapper.append("SELECT ");

		// Monta expressões aninhadas de nullValue sobre os níveis pai do perfil (G2..Gn) até X
		for(int i = numeroJoins + 1; i > 1; i--) {
			sqlGroupByExpressionCodigo.append(" nullValue(G").append(i).append(".CODTIPPARC, ");
			sqlGroupByExpressionDesc.append(" nullValue(G").append(i).append(".DESCRTIPPARC, ");
		}

		sqlGroupByExpressionCodigo.append("X.CODTIPPARC");
		sqlGroupByExpressionDesc.append("X.DESCRTIPPARC");

		for(int i = 0; i < numeroJoins; i++) {
			sqlGroupByExpressionCodigo.append(")");
			sqlGroupByExpressionDesc.append(")");
		}

		String groupByCodigo = sqlGroupByExpressionCodigo.toString();
		String groupByDesc = sqlGroupByExpressionDesc.toString();

		sqlWrapper.append(groupByCodigo);
		sqlWrapper.append(" CODTIPPARC ");
		sqlWrapper.append(",").append(groupByDesc).append(" DESCRTIPPARC ");

		// Each listed column is summed under its own name; a null list adds nothing, so the
		// caller's extra expression must then supply every aggregate.
		if(sumColumns != null) {
			for (String columnValue : sumColumns) {
				sqlWrapper.append(" , SUM(")
						.append(columnValue)
						.append(") AS ")
						.append(columnValue);
			}
		}

		if(resultColumns != null) {
			sqlWrapper.append(" , ")
					.append(resultColumns);
		}

		sqlWrapper.append(" FROM ( ");
		sqlWrapper.append(sql.getSqlBuf());
		sqlWrapper.append(" ) X ");

		sqlWrapper.append(" LEFT JOIN TGFTPP G1 ON (G1.CODTIPPARC = X.CODTIPPARC) ");

		for(int i = 1; i <= numeroJoins; i++) {
			sqlWrapper.append("  LEFT JOIN TGFTPP G").append(i + 1).append(" ON (G").append(i + 1).append(".CODTIPPARC = G").append(i).append(".CODTIPPARCPAI)");
		}

		sqlWrapper.append(" GROUP BY ").append(groupByCodigo).append(",").append(groupByDesc);
		sqlWrapper.append(" ORDER BY ").append(groupByCodigo);

		// The buffer is replaced in place, so the caller's NativeSql now holds the wrapped query.
		sql.resetSqlBuf();
		sql.getSqlBuf().append(sqlWrapper);
	}

	/**
	 * Returns zero when the total is null or its integer part is zero, so any total between -1 and
	 * 1 gives zero; a null value also gives zero.
	 */
	private Object calcPercentValue(BigDecimal value, BigDecimal grandTotalValue) {
		if(grandTotalValue != null && grandTotalValue.longValue() != 0) {
			return ((value == null) ? BigDecimal.ZERO : value.divide(grandTotalValue, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE));
		}

		return BigDecimal.ZERO;
	}

	@Override
	public JsonObject buildJsonObject(Map<String, Map> mc, TipoAnalise tipoAnalise) throws Exception {
		// Every non-null map value becomes a string primitive under its key. For profile analyses
		// CODIGO is then overwritten with the masked code; for the parent-partner analysis this
		// happens only when a profile mask is configured.
		JsonObject entities = new JsonObject();
		JsonArray lista = new JsonArray();

		String mascaraPerfil = (String) MGECoreParameter.getParameter("mge.mascara.perfil");

		for (String codEntity : mc.keySet()) {
			JsonObject entity = new JsonObject();
			for (Object columnEntity : mc.get(codEntity).keySet()) {
				String columnEntityName = (String) columnEntity;
				Object value = mc.get(codEntity).get(columnEntity);
				if(value != null) {
					entity.add(columnEntityName, new JsonPrimitive(value.toString()));
				}
			}

			if(tipoAnalise == TipoAnalise.PERFIL_CLIENTE || (tipoAnalise == TipoAnalise.PERFIL_CLIENTE_MATRIZ && mascaraPerfil != null)) {
				entity.add("CODIGO", new JsonPrimitive(formatCodPerfil((Long) mc.get(codEntity).get("CODIGO"), mascaraPerfil, filtersGOL)));
			}

			lista.add(entity);
		}

		entities.add("entity", lista);

		return entities;
	}

	/**
	 * Applies the profile mask and, when a grouping mask is set and the masked text is at least as
	 * long, keeps only the grouping mask's length; for example, a 5-character grouping mask cuts
	 * an 8-character masked code to its first 5. Otherwise it returns the plain code digits.
	 */
	private static String formatCodPerfil(Long codPerfil, String perfil, FiltersGOL filtersGOL) throws Exception {
		String maskedKey = AplicaMascaraUtils.aplicaMascaraPerfil(perfil, new BigDecimal(codPerfil));

		if(filtersGOL != null && filtersGOL.getAgrupamentoMascara() != null
				&& maskedKey.length() >= filtersGOL.getAgrupamentoMascara().length()) {
			maskedKey = maskedKey.substring(0, filtersGOL.getAgrupamentoMascara().length());
		} else {
			return String.valueOf(codPerfil);
		}

		return maskedKey;
	}

	/**
	 * Runs the live margin query, excluding items with USOPROD 'D', to supply note count, average
	 * quantity, average net weight and row count per profile or economic group. Results are keyed
	 * by the code read as a string, matching the lookup in buildResult, and unsupported analysis
	 * types throw.
	 */
	private Map<String, Map<String, Object>> buildDadosOnlineDaConsolidacao(GerenteOnLineConfig config, Timestamp dtIni, Timestamp dtFim, TipoAnalise tipoAnalise) throws Exception {
		Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();

		String groupBy = null;
		String alias = null;

		switch (tipoAnalise) {
		case PERFIL_CLIENTE:
			groupBy = "TGFTPP.DESCRTIPPARC, TGFPAR.CODTIPPARC";
			alias = "CODTIPPARC";
			break;
		case PERFIL_CLIENTE_MATRIZ:
			groupBy = "TGFTPP.DESCRTIPPARC, MATRIZ.CODTIPPARC";
			alias = "CODTIPPARC";
			break;
		case GRUPO_ECONOMICO:
			groupBy = "TGFPAR.CODPARCGRUECONOMICO";
			alias = "CODPARCGRUECONOMICO";
			break;
		default:
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05659", new Exception("Tipo de análise não suportada: " + tipoAnalise));
		}

		// Turns the consolidated-table flag off so the helper builds a live query; finally sets it
		// back to true whether or not the query succeeds.
		filtersGOL.setUsaTabelaConsolidada(false);

		NativeSql sql = mcHelper.loadQueMargem(config, "", "AND ITE.USOPROD <> 'D'", null, groupBy);

		try {
			// DTINI is the start of dtIni's day and DTFIN the end of dtFim's day; COMTGFDIN is S
			// or N depending on the boolean parameter.
			sql.setNamedParameter("DTINI", new Timestamp(TimeUtils.getDayStart(dtIni.getTime())));
			sql.setNamedParameter("DTFIN", GerenteOnLineHelper.getDayEnd(dtFim));
			sql.setNamedParameter("COMTGFDIN", MGECoreParameter.getParameterAsBoolean("com.gol.debito.impostos.mc") ? "S" : "N");

			// Profile analyses select row-level note, quantity and weight and aggregate in the
			// hierarchy wrapper, so notes are counted per rolled-up code; the economic group
			// aggregates directly with GROUP BY.
			if(tipoAnalise == TipoAnalise.PERFIL_CLIENTE || tipoAnalise == TipoAnalise.PERFIL_CLIENTE_MATRIZ) {
				StringUtils.replaceString("/* ${campos} */",
						groupBy + " " + alias
								+ ", TGFCAB.NUNOTA NUNOTA,ITE.QTDNEG * TGFTOP.GOLDEV QTDNEG, TGFPRO.PESOLIQ PESOLIQ ",
								sql.getSqlBuf(), false);

				groupVendasPerfil(sql, filtersGOL.getAgrupamentoMascara(), null,
						" COUNT (DISTINCT X.NUNOTA) AS QTDNOTAS, AVG (X.QTDNEG) AS QTDNEGMEDIA, AVG(nullvalue(X.PESOLIQ, 0) * X.QTDNEG) AS PESOLIQMEDIO, COUNT(1) QTDREGISTROS ");
			} else {
				StringUtils.replaceString("/* ${campos} */", groupBy + " " + alias
						+ ", COUNT (DISTINCT TGFCAB.NUNOTA) AS QTDNOTAS, AVG (ITE.QTDNEG * TGFTOP.GOLDEV) QTDNEGMEDIA, AVG(nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG * TGFTOP.GOLDEV) AS PESOLIQMEDIO, COUNT(1) QTDREGISTROS  ",
						sql.getSqlBuf(), false);
				sql.appendSql("  GROUP BY " + groupBy);
			}

			setJoins(sql, tipoAnalise);

			ResultSet rsQtdNotas = sql.executeQuery();

			while (rsQtdNotas.next()) {
				Map<String, Object> itemData = new HashMap<String, Object>();

				itemData.put("QTDNOTAS", rsQtdNotas.getLong("QTDNOTAS"));
				itemData.put("QTDNEGMEDIA", rsQtdNotas.getBigDecimal("QTDNEGMEDIA"));
				itemData.put("PESOLIQMEDIO", rsQtdNotas.getBigDecimal("PESOLIQMEDIO"));
				itemData.put("QTDREGISTROS", rsQtdNotas.getBigDecimal("QTDREGISTROS"));

				result.put(rsQtdNotas.getString(alias), itemData);
			}
		} finally {
			NativeSql.releaseResources(sql);
			filtersGOL.setUsaTabelaConsolidada(true);
		}

		return result;
	}

	/**
	 * Returns a single entry mapping TGFPAR to false for every analysis type; tipoAnalise is not
	 * consulted.
	 */
	@Override
	public Map<String, Boolean> getConfigJoinsMC(TipoAnalise tipoAnalise) throws Exception {
		Map<String, Boolean> configJoins = new HashMap<String, Boolean>();
		configJoins.put("TGFPAR", false);

		return configJoins;
	}

}
