/*
 * Turns one query's rows into a single-series funnel chart JSON. Each row becomes a named value,
 * named after the first dimension's value or, when there are several metrics, one entry per
 * metric. Entries sharing a name are then summed and ordered by the last row position that used
 * the name. The result has the shape {series:[{name, data:[{name, y, i}]}]}. It matches the pie
 * processor except that it passes false to the base class's funnel statement.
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

public class FunnelProcessor extends DataProcessorBase implements DataProcessor {

	public FunnelProcessor(JdbcWrapper jdbc, Component component) {
		super(jdbc, component);
	}

	@Override
	public JsonObject process() throws Exception {
		ResultSet rset = buildFunnelStatement(false);
		return buildComponentFunnelData(rset);
	}

	/**
	 * Works in three passes: collect entries, total them by name, then sort the totals by
	 * position. Example: rows A=3, B=5, A=2 give A=5 with i=2 and B=5 with i=1, so B is listed
	 * before A.
	 */
	private JsonObject buildComponentFunnelData(ResultSet rset) throws SQLException {
		JsonArray dataList = new JsonArray();
		SimpleDateFormat dtFormat = new SimpleDateFormat("ddMMyyyy HH:mm:ss");

		while (rset.next()) {
			String categoryName = null;

			// With no dimension categoryName stays null, so single-metric entries are named after
			// the metric and all rows collapse into one summed point.
			if (this.cube.getDimensions().size() > 0) {

				CubeItem cubeDimension = this.cube.getDimensions().get(0);
				if (!"Date".equals(cubeDimension.getType()) && !"DateTime".equals(cubeDimension.getType())
						&& !"Hora".equals(cubeDimension.getType())) {
					// Non-date dimensions use the column text directly; a SQL NULL gives a null
					// name, which the single-metric branch replaces with the metric name.
					categoryName = rset.getString(cubeDimension.getName());
				} else if (!cubeDimension.getDateOption().equals("")
						&& !cubeDimension.getDateOption().contains("DD/MM/YYYY")
						&& cubeDimension.getType().contains("Date")) {
					// A Date-type dimension whose date option is set and does not contain
					// DD/MM/YYYY is read as text, not as a timestamp.
					categoryName = StringUtils.getNullAsEmpty(rset.getString(cubeDimension.getName()));
				} else if (cubeDimension.getItemHO() != null
						&& !"Dia".equals(cubeDimension.getItemHO().get("name").getAsString())) {
					// A date or time dimension whose itemHO name is anything but "Dia" is also
					// read as text.
					categoryName = StringUtils.getNullAsEmpty(rset.getString(cubeDimension.getName()));
				} else {
					// The remaining date and time cases read a timestamp and format it as ddMMyyyy
					// HH:mm:ss; a null timestamp gives an empty name.
					if (rset.getTimestamp(cubeDimension.getName()) == null)
						categoryName = "";
					else
						categoryName = dtFormat.format(rset.getTimestamp(cubeDimension.getName()));
				}
			}

			JsonObject serieJson = new JsonObject();
			// With several metrics each row adds one entry per metric, named by the metric, so the
			// grouping below totals each metric over all rows and the category is unused.
			if (this.cube.getMetrics().size() > 1) {
				for (CubeItem metricItem : this.cube.getMetrics()) {
					Double metric = rset.getDouble("AGG_" + metricItem.getName());
					JsonObject metricJson = new JsonObject();
					metricJson.addProperty("y", metric);
					metricJson.addProperty("name", metricItem.getName());
					dataList.add(metricJson);
				}
			} else {
				// Metric columns are named AGG_ plus the metric name; JDBC getDouble returns 0 for
				// SQL NULL, so missing values count as zero. A cube without metrics fails at
				// get(0).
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
			// toString on a JSON string keeps its quotes, so names are compared in quoted form
			// until they are stripped below.
			dataListOnlyName.add(dtObject.get("name").toString());
		}

		// The HashSet keeps each distinct name once but in no defined order, which is why the
		// totals are sorted by position afterwards.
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
			// For each distinct name, scans all entries, adding their y and keeping the last
			// matching position.
			for (int j = 0; j < dataList.size(); j++) {
				JsonElement dtElement = dataList.get(j);
				JsonObject dtObject = dtElement.getAsJsonObject();
				if (dtObject.get("name").toString().equals(itemArraySemValoresRepetidos)) {
					sum += dtObject.get("y").getAsDouble();
					index = j;
				}
			}
			// Removes the leading and trailing quotes that toString added, so a quoted "North" is
			// stored as North.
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
					// Each distinct name has its own last position, so keys never tie and the
					// order follows the rows.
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

		// The series takes the first metric's name even when several metrics became its points,
		// and each point keeps its position field i.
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
