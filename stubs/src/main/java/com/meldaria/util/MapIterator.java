// Replacement for com.meldaria.util.MapIterator: walks the entries of a map.
package com.meldaria.util;

import java.util.ArrayList;
import java.util.Map;

public class MapIterator {

	/** Called for each entry; returning false stops the walk. */
	public interface IteratorHandler {
		boolean onNextItem(Object key, Object value) throws Exception;
	}

	private final Map<?, ?> map;

	public MapIterator(Map<?, ?> map) {
		this.map = map;
	}

	public void iterate(IteratorHandler handler) throws Exception {
		if (map == null) {
			return;
		}
		for (Map.Entry<?, ?> e : new ArrayList<Map.Entry<?, ?>>(map.entrySet())) {
			if (!handler.onNextItem(e.getKey(), e.getValue())) {
				break;
			}
		}
	}
}
