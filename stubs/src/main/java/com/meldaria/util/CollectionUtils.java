// Replacement for com.meldaria.util.CollectionUtils: collection helpers written from the callers.
package com.meldaria.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> c) {
		return !isEmpty(c);
	}

	/** Tells whether the value equals one of the array items. */
	public static boolean inArray(Object value, Object[] values) {
		if (values == null) {
			return false;
		}
		for (Object v : values) {
			if (value == null ? v == null : value.equals(v)) {
				return true;
			}
		}
		return false;
	}

	/** Splits the list in consecutive parts of at most size items. */
	public static <T> Collection<Collection<T>> splitList(List<T> list, int size) {
		Collection<Collection<T>> parts = new ArrayList<Collection<T>>();
		if (list == null) {
			return parts;
		}
		int step = size <= 0 ? Math.max(list.size(), 1) : size;
		for (int i = 0; i < list.size(); i += step) {
			parts.add(new ArrayList<T>(list.subList(i, Math.min(list.size(), i + step))));
		}
		return parts;
	}
}
