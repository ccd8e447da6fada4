/*
 * Builds and interprets a product-performance report for sales or purchases, grouped by one
 * analysis dimension, as a plug-in to MargemContribuicaoHelper. The constructor registers the
 * object with the helper, which calls editQueryMC to fill the query's field placeholder and append
 * grouping, then buildResult to turn rows into per-entity maps with shares of the grand totals,
 * and buildJsonObject to serialize them. When FiltersGOL reports that data is not online, the
 * report reads consolidated TGFMGC rows and a second detailed query supplies note counts, extremes
 * and average quantities per entity. Purchases reuse the sales SQL with the GOLSINAL sign flipped
 * from -1 to 1.
 */
package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.dashboard.VendasGadgetHelper;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean.TipoAnalise;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class DesempenhoProdutosComprasVendasDetalhes implements MargemContribuicaoConfigurable {

	/**
	 * Shared helper that builds the value expressions and base query; it is bound back to this
	 * object in the constructor.
	 */
	private MargemContribuicaoHelper mcHelper;
	/**
	 * Adds the same joins and WHERE conditions to both the main query and the per-entity detail
	 * query.
	 */
	private DesempenhoProdutosComprasVendasFilter desempenhoProdutosVendasFilter;
	/**
	 * isDadosOnline chooses between detailed document tables and the consolidated TGFMGC table;
	 * buildDadosOnlineDaConsolidacao also toggles its consolidated-table flag.
	 */
	private FiltersGOL filtersGOL;
	/**
	 * True for the purchase report; margin, cost, profit and per-customer weight columns are then
	 * neither selected nor read.
	 */
	private boolean isCompras;

	public DesempenhoProdutosComprasVendasDetalhes(MargemContribuicaoHelper margemHelper, DesempenhoProdutosComprasVendasFilter desempenhoProdutosVendasFilter, FiltersGOL filtersGOL, boolean isCompras) {
		super();
		this.mcHelper = margemHelper;
		// Registers this object as the helper's callback, so later helper calls route query
		// editing and result building here.
		this.mcHelper.setMargemContribuicaoConfigurable(this);
		this.desempenhoProdutosVendasFilter = desempenhoProdutosVendasFilter;
		this.filtersGOL = filtersGOL;
		this.isCompras = isCompras;
	}

	@Override
	public void editQueryMC(NativeSql sql, GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, TipoAnalise tipoAnalise, String groupBy) throws Exception {

		// The dialect check decides whether the helper's cost, margin and profit expressions are
		// built with subselects.
		boolean usarSubselect = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1;
		
		StringBuffer camposSelect = new StringBuffer(groupBy);
		if (tipoAnalise == TipoAnalise.MARCA) {
			camposSelect.append(groupBy + " AS MARCA ");
		}
		if (filtersGOL.isDadosOnline()) {
			String venda = mcHelper.buildVenda();
			camposSelect.append(", ").append(venda);
			if (isVendas()) {
				camposSelect.append(", ").append(mcHelper.buildCustoVariavel());
				camposSelect.append(", ").append(mcHelper.buildCustoGerencial(usarSubselect));
				camposSelect.append(", ").append(mcHelper.buildMargem(usarSubselect));
				camposSelect.append(", ").append(mcHelper.buildLucro(usarSubselect));
			}

			// MAX and MIN columns are derived by text substitution on the sales expression, e.g.
			// "SUM(x) AS VALORVENDA" becomes "MAX(x) AS MAIORVALOR"; every "SUM(" in the
			// expression is replaced.
			camposSelect.append(", ").append(venda.replace("SUM(", "MAX(").replace(" AS VALORVENDA", " AS MAIORVALOR"));
			camposSelect.append(", ").append(venda.replace("SUM(", "MIN(").replace(" AS VALORVENDA", " AS MENORVALOR"));

			// The sales sum without its alias is divided by the distinct note count, e.g. 1000
			// over 4 notes gives VALORMEDIO 250.
			camposSelect.append(", ").append(venda.replace(" AS VALORVENDA", "") + "/ (COUNT(DISTINCT TGFCAB.NUNOTA)) AS VALORMEDIO");

			camposSelect.append(", ").append("(COUNT(DISTINCT TGFCAB.NUNOTA)) AS QTDNOTAS");

			// Quantities and weights are multiplied by TGFTOP.GOLDEV, so each item line counts
			// with its operation's sign factor.
			camposSelect.append(", SUM(ITE.QTDNEG * TGFTOP.GOLDEV) AS QTDNEG");
			camposSelect.append(", AVG(ITE.QTDNEG * TGFTOP.GOLDEV) AS QTDNEGMEDIA");
			camposSelect.append(", SUM(nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG * TGFTOP.GOLDEV) AS PESOLIQ");
			if (isVendas()) {
				camposSelect.append(", SUM(nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG * TGFTOP.GOLDEV) / (COUNT(DISTINCT TGFCAB.CODPARC)) AS PESOLIQPORCLIENTE");
			}
			camposSelect.append(", SUM(nullvalue(TGFPRO.PESOBRUTO, 0) * ITE.QTDNEG  * TGFTOP.GOLDEV) AS PESOBRUTO");
		} else {
			// The consolidated source has no per-note detail, so QTDNOTAS and QTDNEGMEDIA are
			// selected as constant 0 and filled from the detail query in buildResult.
			String venda = "SUM(TGFMGC.VALORVENDA)";
			camposSelect.append(" , ").append(venda).append(" AS VALORVENDA ");
			camposSelect.append(" , SUM(TGFMGC.CUSTOVAR ) AS CUSTOVARIAVEL ");
			camposSelect.append(" , SUM(TGFMGC.CUSTOGER ) AS CUSTOGERENCIAL ");
			camposSelect.append(" , SUM(TGFMGC.MARGEMCONTRIB ) AS MARGEMCONTRIB ");
			camposSelect.append(" , SUM(TGFMGC.LUCRO ) AS LUCRO ");

			camposSelect.append(", ").append(venda.replace("SUM(", "MAX(")).append(" AS MAIORVALOR");
			camposSelect.append(", ").append(venda.replace("SUM(", "MIN(")).append(" AS MENORVALOR");

			camposSelect.append(", ").append("0 AS QTDNOTAS");
			camposSelect.append(", SUM(TGFMGC.QTDNEGTOTAL * TGFMGC.GOLDEV) AS QTDNEG");
			camposSelect.append(", 0 AS QTDNEGMEDIA");
			camposSelect.append(", SUM(nullvalue(TGFMGC.PESOLIQTOTAL,0) * TGFMGC.GOLDEV) AS PESOLIQ");
			camposSelect.append(", SUM(TGFMGC.PESOLIQTOTAL * TGFMGC.GOLDEV) / (COUNT(DISTINCT TGFMGC.CODPARC)) AS PESOLIQPORCLIENTE");

			camposSelect.append(", SUM(nullvalue(TGFMGC.PESOBRUTOTOTAL, 0) * TGFMGC.GOLDEV) AS PESOBRUTO");

			// Restricts consolidated rows to those with RECDESP 0 and a positive negotiated
			// quantity.
			sql.appendSql(" AND TGFMGC.RECDESP = 0  AND TGFMGC.QTDNEGTOTAL > 0 ");
		}

		desempenhoProdutosVendasFilter.addJoins(sql);
		desempenhoProdutosVendasFilter.addWhereConditions(sql, false);

		// The field list is put in place of the placeholder only after joins and conditions are
		// added, and GROUP BY and ORDER BY are appended last so they follow all WHERE text.
		StringUtils.replaceString("/* ${campos} */", camposSelect.toString(), sql.getSqlBuf(), false);

		sql.appendSql(" GROUP BY " + groupBy);
		sql.appendSql(" ORDER BY " + groupBy);
		
		// Purchases reuse the sales query by flipping the sign filter; one pattern covers the
		// TGFTOP form of the detailed query and the other the TGFMGC form of the consolidated one.
		if (this.isCompras) {
			StringUtils.replaceString("AND TGFTOP.GOLSINAL = -1", "AND TGFTOP.GOLSINAL = 1", sql.getSqlBuf());
			StringUtils.replaceString(" TGFMGC.GOLSINAL = -1", " TGFMGC.GOLSINAL = 1", sql.getSqlBuf());
		}
	}

	private boolean isVendas() {
		return !this.isCompras;
	}

	@Override
	public Map<String, Boolean> getConfigJoinsMC(TipoAnalise tipoAnalise) {
		if (tipoAnalise == TipoAnalise.GRUPO_ECONOMICO || tipoAnalise == TipoAnalise.PARCEIRO_MATRIZ || tipoAnalise == TipoAnalise.CIDADE || tipoAnalise == TipoAnalise.ESTADO || tipoAnalise == TipoAnalise.PARCEIRO) {
			Map<String, Boolean> configJoins = new HashMap<String, Boolean>();
			configJoins.put("TGFPAR", false);
			return configJoins;
		}
		return null;
	}

	@Override
	public void buildResult(Map<String, Map> result, ResultSet rset, Timestamp dtInicial, Timestamp dtFinal, GerenteOnLineConfig config, TipoAnalise tipoAnalise, String groupBy) throws Exception {
		// The first groupBy column, after SQLUtils.removeAlias, is the entity key; a second
		// column, when present, supplies the description.
		String key = SQLUtils.removeAlias(groupBy.split(",")[0]);
		String descricao = groupBy.contains(",") ? SQLUtils.removeAlias(groupBy.split(",")[1]) : null;

		BigDecimal grandTotalVrVenda = BigDecimal.ZERO;
		BigDecimal grandTotalMargemContrib = BigDecimal.ZERO;
		BigDecimal grandTotalMargemContribUnit = BigDecimal.ZERO;
		BigDecimal grandTotalLucro = BigDecimal.ZERO;
		Long grandTotalQtdNotas = 0L;
		Map<String, Map<String, Object>> dadosOnlineDaConsolidacao = null;
		
		// In consolidated mode the detail query runs once before the loop, and its rows are
		// matched to main rows by the key column's string value.
		if (!filtersGOL.isDadosOnline()) {
			dadosOnlineDaConsolidacao = buildDadosOnlineDaConsolidacao(config, dtInicial, dtFinal, tipoAnalise);
		}
		while (rset.next()) {
			Map<String, Object> onlineData = null;
			if (dadosOnlineDaConsolidacao != null) {
				onlineData = dadosOnlineDaConsolidacao.get(rset.getString(key));
			}

			Map<String, Object> data = new HashMap<String, Object>();
			data.put("VALORVENDA", rset.getBigDecimal("VALORVENDA"));
			if (this.isVendas()) {
				data.put("CUSTOVARIAVEL", rset.getBigDecimal("CUSTOVARIAVEL"));
				data.put("CUSTOGERENCIAL", rset.getBigDecimal("CUSTOGERENCIAL"));
				data.put("MARGEMCONTRIB", rset.getBigDecimal("MARGEMCONTRIB"));
				data.put("LUCRO", rset.getBigDecimal("LUCRO"));
				// Per-unit values need a non-null, non-zero quantity, e.g. MARGEMCONTRIB 50 over
				// QTDNEG 10 gives 5; otherwise both are stored as zero.
				if ((rset.getBigDecimal("QTDNEG") != null) && (BigDecimal.ZERO.compareTo(rset.getBigDecimal("QTDNEG")) != 0)) {
					data.put("MARGEMCONTRIBUNIT", rset.getBigDecimal("MARGEMCONTRIB").divide(rset.getBigDecimal("QTDNEG"), BigDecimalUtil.MATH_CTX));
					data.put("VALORMEDIOPORUNIDADE", rset.getBigDecimal("VALORVENDA").divide(rset.getBigDecimal("QTDNEG"), BigDecimalUtil.MATH_CTX));
				} else {
					data.put("MARGEMCONTRIBUNIT", BigDecimal.ZERO);
					data.put("VALORMEDIOPORUNIDADE", BigDecimal.ZERO);
				}
			}
			if (filtersGOL.isDadosOnline()) {
				data.put("MAIORVALOR", rset.getBigDecimal("MAIORVALOR"));
				data.put("MENORVALOR", rset.getBigDecimal("MENORVALOR"));
				data.put("VALORMEDIO", rset.getBigDecimal("VALORMEDIO"));
				data.put("QTDNEGMEDIA", rset.getBigDecimal("QTDNEGMEDIA"));
				data.put("QTDNOTAS", rset.getLong("QTDNOTAS"));
				grandTotalQtdNotas = grandTotalQtdNotas + rset.getLong("QTDNOTAS");
			} else {
				// Entities with no matching detail row get zeros for extremes, average, average
				// quantity and note count.
				data.put("MAIORVALOR", onlineData != null ? onlineData.get("MAIORVALOR") : BigDecimal.ZERO);
				data.put("MENORVALOR", onlineData != null ? onlineData.get("MENORVALOR") : BigDecimal.ZERO);
				// VALORMEDIO is recomputed from consolidated sales over the detail note count,
				// e.g. 900 over 3 notes gives 300.
				data.put("VALORMEDIO", onlineData != null ? rset.getBigDecimal("VALORVENDA").divide(BigDecimal.valueOf((Long) onlineData.get("QTDNOTAS")), BigDecimalUtil.MATH_CTX) : BigDecimal.ZERO);
				data.put("QTDNEGMEDIA", onlineData != null ? onlineData.get("QTDNEGMEDIA") : BigDecimal.ZERO);
				data.put("QTDNOTAS", onlineData != null ? onlineData.get("QTDNOTAS") : 0L);
				// Adds the detail note count to the grand total only when a detail row and its
				// count exist.
				grandTotalQtdNotas = grandTotalQtdNotas + ((onlineData != null) && (onlineData.get("QTDNOTAS") != null) ? (Long) onlineData.get("QTDNOTAS") : 0L);
			}
			data.put("QTDNEG", rset.getBigDecimal("QTDNEG"));
			data.put("PESOLIQ", rset.getBigDecimal("PESOLIQ"));
			data.put("PESOBRUTO", rset.getBigDecimal("PESOBRUTO"));
			if (this.isVendas()) {
				data.put("PESOLIQPORCLIENTE", rset.getBigDecimal("PESOLIQPORCLIENTE"));
			} else {
				// Average negotiated quantity per net weight: QTDNEGMEDIA / PESOLIQ
				BigDecimal pesoLiq = rset.getBigDecimal("PESOLIQ");
				// Purchases store QTDNEGMEDIA over PESOLIQ instead of per-customer weight; a zero
				// weight stores zero.
				if (pesoLiq.compareTo(BigDecimal.ZERO) != 0) {
					BigDecimal qtdNegMedia = (BigDecimal) data.get("QTDNEGMEDIA");
					BigDecimal qtdNegMediaPorPesoLiq = qtdNegMedia.divide(pesoLiq, BigDecimalUtil.MATH_CTX);

					data.put("QTDNEGMEDIAPORPESOLIQ", qtdNegMediaPorPesoLiq);
				} else {
					data.put("QTDNEGMEDIAPORPESOLIQ", BigDecimal.ZERO);
				}
			}
			// Rows are stored under String.valueOf(rset.getLong(key)), so a second row with the
			// same numeric key replaces the first.
			switch (tipoAnalise) {
				case SUBTIPO_NEGOCIACAO:
					data.put("CODIGO", rset.getLong(key));
					data.put("DESCRICAO", VendasGadgetHelper.getLabelSubTipoVenda(rset.getString(key)));
					result.put(String.valueOf(rset.getLong(key)), data);
					break;
				case PARCEIRO_MATRIZ:
				case GRUPO_ECONOMICO:
					data.put("CODIGO", rset.getString(key));
					// A null description for a partner head or economic group gets an HTML-escaped
					// placeholder label.
					if (rset.getString(descricao) == null) {
						data.put("DESCRICAO", tipoAnalise == TipoAnalise.PARCEIRO_MATRIZ ? "&lt;SEM MATRIZ&gt;" : "&lt;SEM GRUPO ECON\u00d4MICO&gt;");
					} else {
						data.put("DESCRICAO", rset.getString(descricao));
					}
					result.put(String.valueOf(rset.getLong(key)), data);
					break;
				default:
					data.put("CODIGO", rset.getString(key));
					if (descricao != null) {
						data.put("DESCRICAO", rset.getString(descricao));
					}
					result.put(String.valueOf(rset.getLong(key)), data);
			}
			
			// Grand totals accumulate during the loop; margin, profit and unit margin totals grow
			// only for sales and stay zero for purchases.
			grandTotalVrVenda = grandTotalVrVenda.add(rset.getBigDecimal("VALORVENDA"));
			if (this.isVendas()) {
				grandTotalMargemContrib = grandTotalMargemContrib.add(rset.getBigDecimal("MARGEMCONTRIB"));
				grandTotalLucro = grandTotalLucro.add(rset.getBigDecimal("LUCRO"));
				grandTotalMargemContribUnit = grandTotalMargemContribUnit.add((BigDecimal) data.get("MARGEMCONTRIBUNIT"));
			}
		}
		// Shares are computed in a second pass because each needs the completed grand totals, e.g.
		// VALORVENDA 250 of 1000 gives 0.25 times BigDecimalUtil.CEM_VALUE.
		for (String codEntity : result.keySet()) {
			Map<String, Object> data = result.get(codEntity);

			data.put("PERCVALORVENDA", calcPercentValue((BigDecimal) data.get("VALORVENDA"), grandTotalVrVenda));
			data.put("PERCQTDNOTAS", calcPercentValue(data.get("QTDNOTAS") != null ? BigDecimal.valueOf((Long) data.get("QTDNOTAS")) : null, BigDecimal.valueOf(grandTotalQtdNotas)));
			data.put("PERCMARGEMCONTRIB", calcPercentValue((BigDecimal) data.get("MARGEMCONTRIB"), grandTotalMargemContrib));
			data.put("PERCLUCRO", calcPercentValue((BigDecimal) data.get("LUCRO"), grandTotalLucro));
			// With a zero total calcPercentValue returns zero, so this entry is always zero.
			data.put("PERCMARGEMCONTRIBUNIT", calcPercentValue((BigDecimal) data.get("MARGEMCONTRIBUNIT"), BigDecimal.ZERO));
		}
	}

	/**
	 * Returns zero when the total is null or its longValue is 0, which includes totals with
	 * magnitude below one, such as 0.5; otherwise returns value divided by total, multiplied by
	 * BigDecimalUtil.CEM_VALUE.
	 */
	private Object calcPercentValue(BigDecimal value, BigDecimal grandTotalValue) {
		if ((grandTotalValue == null) || (grandTotalValue.longValue() == 0)) {
			return BigDecimal.ZERO;
		}
		return value.divide(grandTotalValue, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE);
	}

	@Override
	public JsonObject buildJsonObject(Map<String, Map> mc, TipoAnalise tipoAnalise) throws Exception {
		JsonObject entities = new JsonObject();
		JsonArray lista = new JsonArray();
		for (String codEntity : mc.keySet()) {
			JsonObject entity = new JsonObject();
			for (Object columnEntity : mc.get(codEntity).keySet()) {
				String columnEntityName = (String) columnEntity;
				Object value = mc.get(codEntity).get(columnEntity);
				if (value != null) {
					entity.add(columnEntityName, new JsonPrimitive(value.toString()));
				}
			}
			lista.add(entity);
		}
		entities.add("entity", lista);

		return new Gson().toJsonTree(entities).getAsJsonObject();
	}
	
	/**
	 * Runs a detailed query, grouped by one column per analysis type, to get note count, average
	 * quantity and the largest and smallest sales value, keyed by that column's string value.
	 */
	private Map<String, Map<String, Object>> buildDadosOnlineDaConsolidacao(GerenteOnLineConfig config, Timestamp dtIni, Timestamp dtFim, TipoAnalise tipoAnalise) throws Exception {
		Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();
		String groupBy = null;
		String alias = null;
		switch (tipoAnalise) {
			case SUBTIPO_NEGOCIACAO:
				groupBy = "TGFTPV.SUBTIPOVENDA";
				alias = "SUBTIPOVENDA";
			break;
			case PARCEIRO_MATRIZ:
				groupBy = "MATRIZ.CODPARC";
				alias = "CODPARC";
			break;
			case GRUPO_ECONOMICO:
				groupBy = "GRUPOECONOMICO.CODPARC";
				alias = "CODPARC";
			break;
			case PARCEIRO:
				groupBy = "TGFCAB.CODPARC";
				alias = "CODPARC";
			break;
			case TIPO_OPERACAO:
				groupBy = "TGFTOP.CODTIPOPER";
				alias = "CODTIPOPER";
			break;
			case ESTADO:
				groupBy = "TSICID.UF";
				alias = "UF";
			break;
			case CIDADE:
				groupBy = "TGFPAR.CODCID";
				alias = "CODCID";
			break;
			case EMPRESA:
				groupBy = "TGFCAB.CODEMP";
				alias = "CODEMP";
			break;
		}

		// The consolidated-table flag is turned off before loadQueMargem so the helper builds the
		// query over detailed tables, and it is set back to true after the query completes.
		filtersGOL.setUsaTabelaConsolidada(false);

		// The base query excludes items whose USOPROD is 'D'.
		NativeSql sql = mcHelper.loadQueMargem(config, "", "AND ITE.USOPROD <> 'D'", null, groupBy);

		try {
			// The period spans from the start of the first day to the end of the last day.
			sql.setNamedParameter("DTINI", new Timestamp(TimeUtils.getDayStart(dtIni.getTime())));
			sql.setNamedParameter("DTFIN", GerenteOnLineHelper.getDayEnd(dtFim));
			// COMTGFDIN is "S" or "N" according to the core parameter com.gol.debito.impostos.mc.
			sql.setNamedParameter("COMTGFDIN", MGECoreParameter.getParameterAsBoolean("com.gol.debito.impostos.mc") ? "S" : "N");

			StringBuffer camposSelectOnline = new StringBuffer();
			String venda = mcHelper.buildVenda();
			camposSelectOnline.append(", ").append(venda.replace("SUM(", "MAX(").replace(" AS VALORVENDA", " AS MAIORVALOR"));
			camposSelectOnline.append(", ").append(venda.replace("SUM(", "MIN(").replace(" AS VALORVENDA", " AS MENORVALOR"));

			desempenhoProdutosVendasFilter.addJoins(sql);
			desempenhoProdutosVendasFilter.addWhereConditions(sql, false);

			// The grouping column is selected under the alias that the result loop reads back as
			// the map key.
			StringUtils.replaceString("/* ${campos} */", groupBy + " " + alias + ", COUNT (DISTINCT TGFCAB.NUNOTA) AS QTDNOTAS, AVG (ITE.QTDNEG * TGFTOP.GOLDEV) QTDNEGMEDIA " + camposSelectOnline, sql.getSqlBuf(), false);

			sql.appendSql("  GROUP BY " + groupBy);
			
			// For partner heads and economic groups the TGFPAR marker is replaced with a
			// self-join, which supplies the MATRIZ or GRUPOECONOMICO alias that the grouping
			// column refers to.
			switch (tipoAnalise) {
				case PARCEIRO_MATRIZ:
					sql.removeSQLComment("$INCLUIR_TGFPAR$");
					StringUtils.replaceString(", TGFPAR --$TGFPAR--", ", TGFPAR LEFT JOIN TGFPAR MATRIZ ON (TGFPAR.CODPARCMATRIZ = MATRIZ.CODPARC) ", sql.getSqlBuf());
				break;
				case GRUPO_ECONOMICO:
					sql.removeSQLComment("$INCLUIR_TGFPAR$");
					StringUtils.replaceString(", TGFPAR --$TGFPAR--", ", TGFPAR LEFT JOIN TGFPAR GRUPOECONOMICO ON (TGFPAR.CODPARCGRUECONOMICO = GRUPOECONOMICO.CODPARC) ", sql.getSqlBuf());
				break;
			}
			
			// Only the TGFTOP sign pattern is flipped here because this query reads detailed
			// tables, not TGFMGC.
			if (this.isCompras) {
				StringUtils.replaceString("AND TGFTOP.GOLSINAL = -1", "AND TGFTOP.GOLSINAL = 1", sql.getSqlBuf());
			}

			ResultSet rsDadosOnline = sql.executeQuery();

			while (rsDadosOnline.next()) {
				Map<String, Object> itemData = new HashMap<String, Object>();
				itemData.put("QTDNOTAS", rsDadosOnline.getLong("QTDNOTAS"));
				itemData.put("QTDNEGMEDIA", rsDadosOnline.getBigDecimal("QTDNEGMEDIA"));
				itemData.put("MAIORVALOR", rsDadosOnline.getBigDecimal("MAIORVALOR"));
				itemData.put("MENORVALOR", rsDadosOnline.getBigDecimal("MENORVALOR"));

				result.put(rsDadosOnline.getString(alias), itemData);

			}
		} finally {
			// Query resources are released whether or not execution or reading throws.
			NativeSql.releaseResources(sql);
		}

		filtersGOL.setUsaTabelaConsolidada(true);
		return result;
	}

}
