// Replacement for com.meldaria.util.MapUtils: a map sorted by its values.
package com.meldaria.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapUtils {

	/** A copy of the map whose iteration follows the values in the comparator's order. */
	public static Map sortByValue(Map map, final Comparator comparator) {
		List<Map.Entry> entries = new ArrayList<Map.Entry>(map.entrySet());
		entries.sort((a, b) -> comparator.compare(a.getValue(), b.getValue()));
		Map result = new LinkedHashMap();
		for (Map.Entry e : entries) {
			result.put(e.getKey(), e.getValue());
		}
		return result;
	}
}
