/*
 * Turns one query's rows into a single-series pie chart JSON. Each row yields a slice, named after
 * the first dimension's value, or one slice per metric when several metrics exist. Slices with the
 * same name are merged by adding their values and ordered by the last row that produced that name.
 * The output is {series:[{name, data:[{name, y, i}]}]}. The code is the same as the funnel
 * processor's except that it passes true to the base class's funnel statement.
 */
package br.com.meldaria.modelcore.analytics.dataProcessor;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.analytics.dto.Component;
import br.com.meldaria.modelcore.analytics.dto.CubeItem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PieProcessor extends DataProcessorBase implements DataProcessor {

	public PieProcessor(JdbcWrapper jdbc, Component component) {
		super(jdbc, component);
	}

	@Override
	public JsonObject process() throws Exception {
		ResultSet rset = buildFunnelStatement(true);
		return buildComponentPieData(rset);
	}

	/**
	 * Collects raw slices while reading rows, merges them by name, then restores row order.
	 * Example: rows X=1, Y=4, X=6 merge into X=7 at i=2 and Y=4 at i=1, so Y comes first.
	 */
	private JsonObject buildComponentPieData(ResultSet rset) throws SQLException {
		JsonArray dataList = new JsonArray();
		SimpleDateFormat dtFormat = new SimpleDateFormat("ddMMyyyy HH:mm:ss");

		while (rset.next()) {
			String categoryName = null;

			// Without any dimension the name stays null, so single-metric slices all take the
			// metric name and merge into one slice.
			if (this.cube.getDimensions().size() > 0) {

				CubeItem cubeDimension = this.cube.getDimensions().get(0);
				if (!"Date".equals(cubeDimension.getType()) && !"DateTime".equals(cubeDimension.getType())
						&& !"Hora".equals(cubeDimension.getType())) {
					// A non-date dimension is read as plain text; a SQL NULL leaves the name null
					// and the metric name is used instead.
					categoryName = rset.getString(cubeDimension.getName());
				} else if (!cubeDimension.getDateOption().equals("")
						&& !cubeDimension.getDateOption().contains("DD/MM/YYYY")
						&& cubeDimension.getType().contains("Date")) {
					// Date-type dimensions with a non-empty date option lacking DD/MM/YYYY are
					// taken as text from the column.
					categoryName = StringUtils.getNullAsEmpty(rset.getString(cubeDimension.getName()));
				} else if (cubeDimension.getItemHO() != null
						&& !"Dia".equals(cubeDimension.getItemHO().get("name").getAsString())) {
					// Date or time dimensions whose itemHO name is not "Dia" are taken as text as
					// well.
					categoryName = StringUtils.getNullAsEmpty(rset.getString(cubeDimension.getName()));
				} else {
					// Otherwise the column is read as a timestamp in ddMMyyyy HH:mm:ss form, and a
					// null timestamp gives an empty name.
					if (rset.getTimestamp(cubeDimension.getName()) == null)
						categoryName = "";
					else
						categoryName = dtFormat.format(rset.getTimestamp(cubeDimension.getName()));
				}
			}

			JsonObject serieJson = new JsonObject();
			// Several metrics produce one slice per metric for every row, named by the metric, so
			// merging yields one total per metric and ignores the dimension.
			if (this.cube.getMetrics().size() > 1) {
				for (CubeItem metricItem : this.cube.getMetrics()) {
					Double metric = rset.getDouble("AGG_" + metricItem.getName());
					JsonObject metricJson = new JsonObject();
					metricJson.addProperty("y", metric);
					metricJson.addProperty("name", metricItem.getName());
					dataList.add(metricJson);
				}
			} else {
				// Values come from the AGG_ column of the single metric; SQL NULL reads as 0
				// through getDouble, and an empty metric list fails at get(0).
				Double metric = rset.getDouble("AGG_" + this.cube.getMetrics().get(0).getName());
				serieJson.addProperty("y", metric);
				if (categoryName != null)
					serieJson.addProperty("name", categoryName);
				else
					serieJson.addProperty("name", this.cube.getMetrics().get(0).getName());

				dataList.add(serieJson);
			}
		}

		List<String> dataListOnlyName = new ArrayList<String>();
		for (int i = 0; i < dataList.size(); i++) {
			JsonElement dtElement = dataList.get(i);
			JsonObject dtObject = dtElement.getAsJsonObject();
			// The name is kept as JSON text, quotes included, so grouping compares quoted strings.
			dataListOnlyName.add(dtObject.get("name").toString());
		}

		// Duplicates are dropped, but HashSet iteration order is unspecified, hence the positional
		// sort later.
		Set<String> setSemValoresRepetidos = new HashSet<String>();
		for (String item : dataListOnlyName) {
			setSemValoresRepetidos.add(item);
		}

		List<String> arraySemValoresRepetidos = new ArrayList<String>();
		arraySemValoresRepetidos.addAll(setSemValoresRepetidos);

		// Sums the values of entries sharing a name, keeping the position of the last one
		JsonArray dataListSum = new JsonArray();
		for (int i = 0; i < arraySemValoresRepetidos.size(); i++) {
			JsonObject dataListItem = new JsonObject();
			String itemArraySemValoresRepetidos = arraySemValoresRepetidos.get(i).toString();
			Double sum = 0.0;
			int index = 0;
			// Totals every slice with this name and records the index of the last one seen.
			for (int j = 0; j < dataList.size(); j++) {
				JsonElement dtElement = dataList.get(j);
				JsonObject dtObject = dtElement.getAsJsonObject();
				if (dtObject.get("name").toString().equals(itemArraySemValoresRepetidos)) {
					sum += dtObject.get("y").getAsDouble();
					index = j;
				}
			}
			// The regex trims quote characters from both ends, turning the quoted JSON text back
			// into the bare name.
			dataListItem.addProperty("name", itemArraySemValoresRepetidos.replaceAll("^[\"']+|[\"']+$", ""));
			dataListItem.addProperty("y", sum);
			dataListItem.addProperty("i", index);
			dataListSum.add(dataListItem.getAsJsonObject());

		}
		List<JsonObject> arrayListDataListSum = new ArrayList<JsonObject>();
		for (int i = 0; i < dataListSum.size(); i++) {
			arrayListDataListSum.add(dataListSum.get(i).getAsJsonObject());
		}

		// Restores the original row order using the stored position
		Collections.sort(arrayListDataListSum, new Comparator<JsonObject>() {

			@Override
			public int compare(JsonObject jsonObjectA, JsonObject jsonObjectB) {
				int compare = 0;
				try {
					// Positions are unique per merged slice, so the comparison yields a strict
					// order that matches the rows.
					if (jsonObjectA != null && jsonObjectA != null && jsonObjectA.get("i") != null
							&& jsonObjectB.get("i") != null) {
						int keyA = jsonObjectA.get("i").getAsInt();
						int keyB = jsonObjectB.get("i").getAsInt();
						compare = Integer.compare(keyA, keyB);
					}
				} catch (JsonParseException e) {
				}
				return compare;
			}
		});

		JsonArray dataListSumSorted = new JsonArray();
		for (int i = 0; i < arrayListDataListSum.size(); i++) {
			dataListSumSorted.add(arrayListDataListSum.get(i));
		}

		// The single series is titled with the first metric's name, and every data point still
		// includes its position field i.
		JsonObject serie = new JsonObject();
		serie.addProperty("name", this.cube.getMetrics().get(0).getName());
		serie.add("data", dataListSumSorted);
		JsonArray series = new JsonArray();
		series.add(serie);
		JsonObject res = new JsonObject();
		res.add("series", series);

		return res;
	}

}
