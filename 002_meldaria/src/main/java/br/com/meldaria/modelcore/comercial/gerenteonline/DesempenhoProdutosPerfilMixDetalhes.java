/*
 * Builds a sales-by-brand report broken down by month, as one implementation of
 * MargemContribuicaoConfigurable. editQueryMC fills the select list, joins, filters and GROUP
 * BY/ORDER BY of a NativeSql, reading either live sales data or the TGFMGC table depending on
 * FiltersGOL.isDadosOnline. buildResult then folds the grouped rows into one map per brand,
 * holding month values, a total and a share of the grand total, plus a "MESES" entry with the
 * months seen. buildJsonObject turns that map into column metadata and row arrays, and it depends
 * on the "MESES" entry buildResult leaves.
 */
package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DesempenhoProdutosPerfilMixDetalhes implements
		MargemContribuicaoConfigurable {

	private MargemContribuicaoHelper mcHelper;
	private DesempenhoProdutosComprasVendasFilter desempenhoProdutosVendasFilter;
	private FiltersGOL filtersGOL;

	/**
	 * Passes this instance to the helper through setMargemContribuicaoConfigurable before storing
	 * the filters, so the helper argument must be non-null.
	 */
	public DesempenhoProdutosPerfilMixDetalhes(
			MargemContribuicaoHelper margemHelper,
			DesempenhoProdutosComprasVendasFilter desempenhoProdutosVendasFilter,
			FiltersGOL filtersGOL) {
		this.mcHelper = margemHelper;
		mcHelper.setMargemContribuicaoConfigurable(this);
		this.desempenhoProdutosVendasFilter = desempenhoProdutosVendasFilter;
		this.filtersGOL = filtersGOL;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * br.com.meldaria.modelcore.comercial.gerenteonline.MargemContribuicaoConfigurable
	 * #editQueryMC(br.com.meldaria.jape.sql.NativeSql,
	 * br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineConfig,
	 * java.sql.Timestamp, java.sql.Timestamp,
	 * br.com.meldaria.modelcore.facades.VendasGOLSPBean.TipoAnalise,
	 * java.lang.String)
	 */
	@Override
	public void editQueryMC(NativeSql sql, GerenteOnLineConfig config,
			Timestamp dtInicial, Timestamp dtFinal,
			VendasGOLSPBean.TipoAnalise tipoAnalise, String groupBy) throws Exception {
		// The grouping expression leads the select list under the alias MARCA, which buildResult
		// reads back by that name.
		StringBuffer camposSelect = new StringBuffer(groupBy);
		camposSelect.append(" AS MARCA ");

		String dtQuery = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config
				.getTipoDataVenda());
		String dtQueryDev = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config
				.getTipoDataDevVenda());
		// For rows whose TGFTOP.GOLDEV is -1 the month comes from the return-date column chosen by
		// getTipoDataDevVenda, otherwise from the sale-date column chosen by getTipoDataVenda,
		// both looked up in TIPO_DATA_QUERY.
		String dateExpressionMonth = new StringBuffer()
				.append(" truncMonth(CASE WHEN TGFTOP.GOLDEV = -1 THEN ")
				.append(dtQueryDev)
				.append(" ELSE ")
				.append(dtQuery)
				.append(" END ) ").toString();

		if (filtersGOL.isDadosOnline()) {
			camposSelect.append(", ").append(mcHelper.buildVenda());
			camposSelect.append(", ").append(dateExpressionMonth)
					.append(" MES ");
		} else {
			// Without live data the query sums TGFMGC.VALORVENDA and takes its month from
			// TGFMGC.REFERENCIA, keeping only rows with RECDESP 0 and QTDNEGTOTAL above 0.
			camposSelect.append(", SUM(TGFMGC.VALORVENDA) AS VALORVENDA ");
			camposSelect.append(", truncMonth(TGFMGC.REFERENCIA) MES ");
			sql.appendSql(" AND TGFMGC.RECDESP = 0  AND TGFMGC.QTDNEGTOTAL > 0 ");
			// Reassigned so GROUP BY and ORDER BY use the same month expression as the MES column
			// in this branch.
			dateExpressionMonth = "truncMonth(TGFMGC.REFERENCIA)";
			sql.removeSQLComment("$INCLUIR_TGFPAR$");
		}

		// getFilterVendas must not return null here, since equals is called on it; for this value
		// the joins of a separate filter set to PERFIL_CLIENTE_MATRIZ are added before the main
		// filter's joins.
		if (desempenhoProdutosVendasFilter.getFilterVendas().equals(
				"PERFIL_CLIENTE_MATRIZ")) {
			DesempenhoProdutosComprasVendasFilter filter = new DesempenhoProdutosComprasVendasFilter();
			filter.setFilterVendasDetalhes("PERFIL_CLIENTE_MATRIZ");
			filter.addJoins(sql);
		}

		desempenhoProdutosVendasFilter.addJoins(sql);
		desempenhoProdutosVendasFilter.addWhereConditions(sql, false);

		StringUtils.replaceString("/* ${campos} */", camposSelect.toString(),
				sql.getSqlBuf(), false);
		// Grouping by brand and month yields one row per brand per month, which is the row shape
		// buildResult expects.
		sql.appendSql(" GROUP BY " + groupBy + "," + dateExpressionMonth);
		sql.appendSql(" ORDER BY " + groupBy + "," + dateExpressionMonth);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * br.com.meldaria.modelcore.comercial.gerenteonline.MargemContribuicaoConfigurable
	 * #getConfigJoinsMC(br.com.meldaria.modelcore.facades.VendasGOLSPBean.
	 * TipoAnalise)
	 */
	@Override
	public Map<String, Boolean> getConfigJoinsMC(VendasGOLSPBean.TipoAnalise tipoAnalise) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * br.com.meldaria.modelcore.comercial.gerenteonline.MargemContribuicaoConfigurable
	 * #buildResult(java.util.Map, java.sql.ResultSet, java.sql.Timestamp,
	 * java.sql.Timestamp,
	 * br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineConfig,
	 * br.com.meldaria.modelcore.facades.VendasGOLSPBean.TipoAnalise,
	 * java.lang.String)
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void buildResult(Map result, ResultSet rset, Timestamp dtInicial,
			Timestamp dtFinal, GerenteOnLineConfig config,
			VendasGOLSPBean.TipoAnalise tipoAnalise, String groupBy) throws Exception {
		// A TreeSet keeps the months in ascending order, and that order later becomes the column
		// order in buildJsonObject.
		Set<Timestamp> meses = new TreeSet<Timestamp>();
		// The "MMM/yyyy" text of a month is used as its key in each brand map, and buildJsonObject
		// formats with the same pattern so the keys match.
		DateFormat dfmmmyyyy = new SimpleDateFormat("MMM/yyyy");
		BigDecimal grandTotalVrVenda = BigDecimal.ZERO;

		while (rset.next()) {
			Map<String, Object> data = new HashMap<String, Object>();

			// A null brand is shown as the localized lblSemMarca label wrapped in HTML-escaped
			// angle brackets.
			if (rset.getString("MARCA") == null) {
				data.put("DESCRICAO", "&lt;"
						+ I18nServerSideBundle.getString("lblSemMarca",
								GerenteOnLineHelper.class) + "&gt;");
			} else {
				data.put("DESCRICAO", rset.getString("MARCA"));
			}

			String key = (String) data.get("DESCRICAO");

			// Se já existe um item para esta marca
			if (result.containsKey(key)) {
				// Merges into the brand's existing map by setting this month's value and adding it
				// to the running VALORVENDA; a null value leaves the entry unchanged.
				Map<String, Object> dataAnt = (Map<String, Object>) result
						.get(key);
				BigDecimal valorVenda = rset.getBigDecimal("VALORVENDA");

				if (valorVenda != null) {
					dataAnt.put(dfmmmyyyy.format(rset.getTimestamp("MES")),
							valorVenda);
					dataAnt.put("VALORVENDA",
							valorVenda.add((BigDecimal) dataAnt
									.get("VALORVENDA")));
				}

				// caso contrário, cria um novo item
			} else {
				// The first row of a brand creates its map with this month's value as both the
				// month column and the starting VALORVENDA.
				data.put(dfmmmyyyy.format(rset.getTimestamp("MES")),
						rset.getBigDecimal("VALORVENDA"));
				data.put("VALORVENDA", rset.getBigDecimal("VALORVENDA"));
				result.put((String) data.get("DESCRICAO"), data);
			}

			// Each row adds its month and its value to the grand total, whether or not the brand
			// was new.
			meses.add(rset.getTimestamp("MES"));
			grandTotalVrVenda = grandTotalVrVenda.add(rset
					.getBigDecimal("VALORVENDA"));
		}

		// Monta a % da venda de cada marca em relacao ao total geral
		for (Object marcaObj : result.keySet()) {
			String marca = (String) marcaObj;
			Map<String, Object> data = (Map<String, Object>) result
					.get(marcaObj);
			// Each brand's share is its total over the grand total; a brand with 100 and 50 in two
			// months, beside another brand with 50, gets 150 over 200, which is 0.75 before
			// calcPercentValue scales it.
			data.put("PERCVALORVENDA",
					calcPercentValue((BigDecimal) data.get("VALORVENDA"),
							grandTotalVrVenda));
		}

		// MESES is added only after the percentage loop, because that loop casts every value in
		// the map to a Map.
		result.put("MESES", meses);
	}

	/**
	 * Divides with BigDecimalUtil.MATH_CTX and multiplies by BigDecimalUtil.CEM_VALUE; it returns
	 * zero when the total is null or its integer part is 0, so a total of 0.5 also gives zero.
	 */
	private Object calcPercentValue(BigDecimal value,
			BigDecimal grandTotalValue) {
		if (grandTotalValue == null || grandTotalValue.longValue() == 0) {
			return BigDecimal.ZERO;
		}
		return value.divide(grandTotalValue, BigDecimalUtil.MATH_CTX).multiply(
				BigDecimalUtil.CEM_VALUE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * br.com.meldaria.modelcore.comercial.gerenteonline.MargemContribuicaoConfigurable
	 * #buildJsonObject(java.util.Map,
	 * br.com.meldaria.modelcore.facades.VendasGOLSPBean.TipoAnalise)
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public JsonObject buildJsonObject(Map<String, Map> mc,
			VendasGOLSPBean.TipoAnalise tipoAnalise) throws Exception {
		// Fixed columns DESCRICAO, VALORVENDA and PERCVALORVENDA take orders 1 to 3, each labelled
		// from GerenteOnLineHelper's bundle.
		JsonObject entities = new JsonObject();
		JsonArray fieldsMetadata = new JsonArray();
		JsonObject metadata = new JsonObject();
		metadata.addProperty("name", "DESCRICAO");
		metadata.addProperty("description", I18nServerSideBundle.getString(
				"lblMarca", GerenteOnLineHelper.class));
		metadata.addProperty("userType", "S");
		metadata.addProperty("order", 1);
		fieldsMetadata.add(metadata);

		metadata = new JsonObject();
		metadata.addProperty("name", "VALORVENDA");
		metadata.addProperty("description", I18nServerSideBundle.getString(
				"lblVlrVendas", GerenteOnLineHelper.class));
		metadata.addProperty("userType", "F");
		metadata.addProperty("order", 2);
		fieldsMetadata.add(metadata);

		metadata = new JsonObject();
		metadata.addProperty("name", "PERCVALORVENDA");
		metadata.addProperty("description", I18nServerSideBundle.getString(
				"lblPercTotalVendas", GerenteOnLineHelper.class));
		metadata.addProperty("userType", "F");
		metadata.addProperty("order", 3);
		fieldsMetadata.add(metadata);

		// Removing MESES leaves only brand maps for the row loop; buildResult must have put that
		// entry, or meses is null and the loop below fails.
		Set<Timestamp> meses = (Set<Timestamp>) mc.remove("MESES");

		DateFormat dfmmmyyyy = new SimpleDateFormat("MMM/yyyy");
		// Month columns start at order 4 and follow the TreeSet's chronological order.
		int order = 4;
		for (Timestamp mes : meses) {
			metadata = new JsonObject();
			metadata.addProperty("name", dfmmmyyyy.format(mes));
			metadata.addProperty("description", dfmmmyyyy.format(mes));
			metadata.addProperty("userType", "F");
			metadata.addProperty("order", order++);
			fieldsMetadata.add(metadata);
		}

		JsonArray rows = new JsonArray();

		for (String codEntity : mc.keySet()) {
			JsonArray row = new JsonArray();

			// Every cell is written as a string, with "" or "0" for missing values, so each row
			// has one cell per metadata column.
			if ((mc.get(codEntity)).get("DESCRICAO") != null) {
				row.add(new JsonPrimitive((mc.get(codEntity)).get("DESCRICAO")
						.toString()));
			} else {
				row.add(new JsonPrimitive(""));
			}

			if ((mc.get(codEntity)).get("VALORVENDA") != null) {
				row.add(new JsonPrimitive((mc.get(codEntity)).get("VALORVENDA")
						.toString()));
			} else {
				row.add(new JsonPrimitive("0"));
			}

			if ((mc.get(codEntity)).get("PERCVALORVENDA") != null) {
				row.add(new JsonPrimitive((mc.get(codEntity))
						.get("PERCVALORVENDA").toString()));
			} else {
				row.add(new JsonPrimitive("0"));
			}

			// Month cells follow the same order as the month metadata, and a brand without sales
			// in a month gets "0".
			for (Timestamp mes : meses) {
				String keyMes = dfmmmyyyy.format(mes);
				if ((mc.get(codEntity)).get(keyMes) != null) {
					row.add(new JsonPrimitive((mc.get(codEntity)).get(keyMes)
							.toString()));
				} else {
					row.add(new JsonPrimitive("0"));
				}
			}

			rows.add(row);
		}

		entities.add("fieldsMetadata", fieldsMetadata);
		entities.add("rows", rows);

		return (JsonObject) new Gson().toJsonTree(entities);
	}

}
