/*
 * Pivots query rows into a table with one row per category, one column per series and summed
 * values. A first pass reads the whole result set into an insertion-ordered map of category to
 * series sums, and records series names in first-seen order. A second pass writes one array per
 * category. With buildCumulativeSumSeries, it also adds a running-total series for each series,
 * named with a "_" prefix. An optional DataProcessor can transform each category and cell before
 * it is stored.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CrossTabHelper {

	/**
	 * The series order matches data[1..] of every row, and data[0] holds the category.
	 */
	public static class TabulatedData {
		public Collection<String> series;
		public Collection<Object[]> data;
	}
	
	public static interface DataProcessor {
		
		public Object process(Object value, String field);
	}
	
	/**
	 * Example: rows (Jan,A,10), (Jan,A,5) and (Feb,B,3) give series [A,B] and rows [Jan,15,0] and
	 * [Feb,0,3]. A missing cell becomes zero only when there is no processor; with a processor, it
	 * receives null.
	 */
	public static TabulatedData tabulateData(NativeSql sql, String categoryField, String serieField, String valueField, boolean buildCumulativeSumSeries, DataProcessor dataProcessor) throws Exception {
		Set<String> series = new LinkedHashSet<String>();
		Map<Object, Map<Object, BigDecimal>> rawData = new LinkedHashMap<Object, Map<Object,BigDecimal>>();
		
		ResultSet rset = sql.executeQuery();
		while(rset.next()) {
			Object category = rset.getObject(categoryField);
			
			Map<Object, BigDecimal> currentData = null;
			if (rawData.containsKey(category)) {
				currentData = rawData.get(category);
			} else {
				currentData = new HashMap<Object, BigDecimal>();
				rawData.put(category, currentData);
			}
			
			double oldValue = 0D;
			// The series value is turned into a string with toString, so a null series column
			// throws NullPointerException.
			String serie = rset.getObject(serieField).toString();
			if (!series.contains(serie)) {
				series.add(serie);
				if (buildCumulativeSumSeries) {
					// The running-total name is added right after its series, so with the option
					// on, series reads [A,_A,B,_B].
					series.add(new StringBuilder("_").append(serie).toString());
				}
			}
			if (currentData.containsKey(serie)) {
				oldValue = currentData.get(serie).doubleValue();
			}
			
			double value = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(valueField)).doubleValue();
			
			// Values are accumulated through double, so decimal amounts are summed with double
			// arithmetic.
			currentData.put(serie, new BigDecimal(oldValue + value));
		}

		TabulatedData tabulatedData = new TabulatedData();
		tabulatedData.series = series;
		tabulatedData.data = new ArrayList<Object[]>();
		
		int size = buildCumulativeSumSeries ? ((2 * series.size()) + 1) : (series.size() + 1);
		
		Map<String,Double> cumulativeSum = null;
		
		if (buildCumulativeSumSeries) {
			cumulativeSum = new HashMap<String, Double>();
		}
		
		for(Map.Entry<Object, Map<Object, BigDecimal>> entry : rawData.entrySet()) {
			Map<Object, BigDecimal> currentData = entry.getValue();
			
			Object[] data = new Object[size];
			data[0] = dataProcessor != null ? dataProcessor.process(entry.getKey(), categoryField) : entry.getKey();
			int i = 1;
			for(String serie : series) {
				BigDecimal value;
				// Running totals carry across categories in first-seen order. A category with no
				// value for the series repeats the previous total: A values of 15, none and 2 give
				// _A values of 15, 15 and 17.
				if (buildCumulativeSumSeries && serie.startsWith("_")) {
					double sumValue;
					if (cumulativeSum.containsKey(serie)) {
						sumValue = cumulativeSum.get(serie);
					} else {
						sumValue = 0;
					}
					String valueSerie = serie.substring(1);
					if (currentData.containsKey(valueSerie)) {
						sumValue += currentData.get(valueSerie).doubleValue();
						cumulativeSum.put(serie, sumValue);
					}
					value = BigDecimal.valueOf(sumValue);
				} else {
					value = currentData.get(serie);
				}
				data[i] = dataProcessor != null ? dataProcessor.process(value, serie) : BigDecimalUtil.getValueOrZero(value);
				i++;
			}
			
			tabulatedData.data.add(data);
		}
		
		return tabulatedData;
	}
	
	/**
	 * Plain pivot: no running totals and no processor.
	 */
	public static TabulatedData tabulateData(NativeSql sql, String categoryField, String serieField, String valueField) throws Exception {
		return tabulateData(sql, categoryField, serieField, valueField, false, null);
	}
}
