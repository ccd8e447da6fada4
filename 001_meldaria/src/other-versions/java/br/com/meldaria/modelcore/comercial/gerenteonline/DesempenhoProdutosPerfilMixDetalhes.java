package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean;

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

public class DesempenhoProdutosPerfilMixDetalhes implements MargemContribuicaoConfigurable {

	private MargemContribuicaoHelper mcHelper;
	private DesempenhoProdutosComprasVendasFilter desempenhoProdutosVendasFilter;
	private FiltersGOL filtersGOL;

	public DesempenhoProdutosPerfilMixDetalhes (MargemContribuicaoHelper margemHelper, DesempenhoProdutosComprasVendasFilter desempenhoProdutosVendasFilter, FiltersGOL filtersGOL) {
		super();
		this.mcHelper = margemHelper;
		// Hands this object to the helper as its configurable before any query is built.
		this.mcHelper.setMargemContribuicaoConfigurable(this);
		this.desempenhoProdutosVendasFilter = desempenhoProdutosVendasFilter;
		this.filtersGOL = filtersGOL;
	}

	@Override
	public void editQueryMC(NativeSql sql, GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, VendasGOLSPBean.TipoAnalise tipoAnalise, String groupBy) throws Exception {
		StringBuffer camposSelect = new StringBuffer(groupBy).append(" AS MARCA ");

		String dtQuery = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());
		String dtQueryDev = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda());
		// For rows whose TGFTOP.GOLDEV is -1 the month comes from the return date type, otherwise
		// from the sale date type. The same string is reused in GROUP BY and ORDER BY, so it must
		// stay identical to the selected MES expression.
		String dateExpressionMonth = new StringBuffer()
			.append(" truncMonth(CASE WHEN TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev).append(" ELSE ").append(dtQuery).append(" END ) ")
			.toString();
		if(this.filtersGOL.isDadosOnline()) {
			camposSelect.append(", ").append(mcHelper.buildVenda());
			camposSelect.append(", ").append(dateExpressionMonth).append(" MES ");
		} else {
			// The stored-data path reads TGFMGC. It keeps only rows with RECDESP = 0 and a
			// positive QTDNEGTOTAL, and swaps the month expression so the grouping still matches
			// the select.
			camposSelect.append(", SUM(TGFMGC.VALORVENDA) AS VALORVENDA ");
			camposSelect.append(", truncMonth(TGFMGC.REFERENCIA) MES ");
			sql.appendSql(" AND TGFMGC.RECDESP = 0  AND TGFMGC.QTDNEGTOTAL > 0 ");
			dateExpressionMonth = "truncMonth(TGFMGC.REFERENCIA)";
			sql.removeSQLComment("$INCLUIR_TGFPAR$");
		}

		// getFilterVendas must be non-null here. For the matrix client-profile filter, a separate
		// filter's joins are added before the main filter's joins.
		if(desempenhoProdutosVendasFilter.getFilterVendas().equals("PERFIL_CLIENTE_MATRIZ")) {
			DesempenhoProdutosComprasVendasFilter filter = new DesempenhoProdutosComprasVendasFilter();
			filter.setFilterVendasDetalhes("PERFIL_CLIENTE_MATRIZ");
			filter.addJoins(sql);
		}

		desempenhoProdutosVendasFilter.addJoins(sql);
		desempenhoProdutosVendasFilter.addWhereConditions(sql, false);
		StringUtils.replaceString("/* ${campos} */", camposSelect.toString(), sql.getSqlBuf(), false);
		sql.appendSql(" GROUP BY " + groupBy + "," + dateExpressionMonth);
		sql.appendSql(" ORDER BY " + groupBy + "," + dateExpressionMonth);

	}

	@Override
	public Map<String, Boolean> getConfigJoinsMC(VendasGOLSPBean.TipoAnalise tipoAnalise) {
		return null;
	}

	@Override
	public void buildResult(Map rtrMap, ResultSet rset, Timestamp dtInicial, Timestamp dtFinal, GerenteOnLineConfig config, VendasGOLSPBean.TipoAnalise tipoAnalise, String groupBy) throws Exception {
		// A TreeSet keeps the months in ascending order, which later fixes the column order left
		// to right.
		Set<Timestamp> meses = new TreeSet<Timestamp>();
		DateFormat dfmmmyyyy = new SimpleDateFormat("MMM/yyyy");

		BigDecimal grandTotalVrVenda = BigDecimal.ZERO;

		while(rset.next()) {
			Map<String, Object> data = new HashMap<String, Object>();
			
			// All rows with a null brand share one escaped label, so they merge into a single
			// entry.
			if( rset.getString("MARCA") == null ) {
				data.put("DESCRICAO", "&lt;SEM MARCA&gt;");
			} else {
				data.put("DESCRICAO", rset.getString("MARCA"));
			}
			
			String key = (String) data.get("DESCRICAO");
			
			// A repeated brand gets one more month key and a running total. Example: rows A/Jan
			// 100 then A/Feb 50 give keys for both months and a VALORVENDA of 150. Null values are
			// skipped on this path only.
			if (rtrMap.containsKey(key)) {
				Map<String, Object> dataAnt = (Map<String,Object>)rtrMap.get(key);
				BigDecimal valorVenda = rset.getBigDecimal("VALORVENDA");
				if (valorVenda != null) {
					// Month keys use the default-locale "MMM/yyyy" text, which must match the
					// formatter in buildJsonObject.
					dataAnt.put(dfmmmyyyy.format(rset.getTimestamp("MES")), valorVenda);
					dataAnt.put("VALORVENDA", valorVenda.add((BigDecimal) dataAnt.get("VALORVENDA")));
				}
			} else {

				data.put(dfmmmyyyy.format(rset.getTimestamp("MES")), rset.getBigDecimal("VALORVENDA"));
				data.put("VALORVENDA", rset.getBigDecimal("VALORVENDA"));
				rtrMap.put((String)data.get("DESCRICAO"), data);
			}
			meses.add(rset.getTimestamp("MES"));
			
			// Every row feeds the grand total, including rows of brands seen before.
			grandTotalVrVenda = grandTotalVrVenda.add(rset.getBigDecimal("VALORVENDA"));
		}
		
		for( Object marcaObj : rtrMap.keySet() ) {
			String marca = (String) marcaObj;
			Map<String, Object> data = (Map<String,Object>) rtrMap.get(marcaObj);
			// Each brand's share is its total over the grand total of all rows.
			data.put("PERCVALORVENDA", calcPercentValue((BigDecimal) (data.get("VALORVENDA")), grandTotalVrVenda));
		}

		rtrMap.put("MESES", meses);
	}

	private Object calcPercentValue(BigDecimal value, BigDecimal grandTotalValue) {
		// longValue truncates, so any total strictly between -1 and 1 (for example 0.5) counts as
		// zero and yields 0.
		if (grandTotalValue == null || grandTotalValue.longValue() == 0L)
			return BigDecimal.ZERO;

		// Dividing with MATH_CTX rounds instead of failing on non-terminating quotients such as
		// 1/3; the result is then scaled by CEM_VALUE.
		return value.divide(grandTotalValue, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE);
	}

	@Override
	public JsonObject buildJsonObject(Map<String, Map> rtrMap, VendasGOLSPBean.TipoAnalise tipoAnalise) throws Exception {
		JsonObject entities = new JsonObject();
		JsonArray fieldsMetadata = new JsonArray();
		JsonObject metadata = new JsonObject();

		metadata.addProperty("name", "DESCRICAO");
		metadata.addProperty("description", "Marca");
		metadata.addProperty("userType", "S");
		metadata.addProperty("order", 1);
		fieldsMetadata.add(metadata);

		metadata = new JsonObject();
		metadata.addProperty("name", "VALORVENDA");
		metadata.addProperty("description", "Vr. Vendas");
		metadata.addProperty("userType", "F");
		metadata.addProperty("order", 2);
		fieldsMetadata.add(metadata);

		metadata = new JsonObject();
		metadata.addProperty("name", "PERCVALORVENDA");
		metadata.addProperty("description", "% Total Vendas");
		metadata.addProperty("userType", "F");
		metadata.addProperty("order", 3);
		fieldsMetadata.add(metadata);

		// Removing "MESES" leaves only brand entries for the row loop below. If buildResult has
		// not run, meses is null.
		Set<Timestamp> meses = (Set<Timestamp>) rtrMap.remove("MESES");
		DateFormat dfmmmyyyy = new SimpleDateFormat("MMM/yyyy");
		// Month columns start at order 4, after the three fixed columns.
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
		// Cells follow the metadata order: description, total, share, then one cell per month.
		// Every value is written as a string, and missing numbers become "0".
		for (String codEntity : rtrMap.keySet()) {

			JsonArray row = new JsonArray();

			if (rtrMap.get(codEntity).get("DESCRICAO") != null)
				row.add(new JsonPrimitive(rtrMap.get(codEntity).get("DESCRICAO").toString()));
			else
				row.add(new JsonPrimitive(""));

			if (rtrMap.get(codEntity).get("VALORVENDA") != null)
				row.add(new JsonPrimitive(rtrMap.get(codEntity).get("VALORVENDA").toString()));
			else
				row.add(new JsonPrimitive("0"));

			if (rtrMap.get(codEntity).get("PERCVALORVENDA") != null)
				row.add(new JsonPrimitive(rtrMap.get(codEntity).get("PERCVALORVENDA").toString()));
			else
				row.add(new JsonPrimitive("0"));

			// A brand with no sales in a given month gets "0" in that month's cell.
			for (Timestamp mes : meses) {
				String keyMes = dfmmmyyyy.format(mes);
				if (rtrMap.get(codEntity).get(keyMes) != null)
					row.add(new JsonPrimitive(rtrMap.get(codEntity).get(keyMes).toString()));
				else
					row.add(new JsonPrimitive("0"));
			}

			rows.add(row);
		}

		entities.add("fieldsMetadata", fieldsMetadata);
		entities.add("rows", rows);

		return (JsonObject) new Gson().toJsonTree(entities);
	}
}
