// Replacement for com.meldaria.util.ReflectUtils: maps of collections by a key.
package com.meldaria.util;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReflectUtils {

	/** Gives the key of an item. */
	public static abstract class KeyBuilder {
		public abstract Object build(Object item);
	}

	/** item key -> item, in the order of the collection. */
	public static Map buildMapFromCollection(Collection items, KeyBuilder builder) {
		Map<Object, Object> map = new LinkedHashMap<Object, Object>();
		if (items != null) {
			for (Object item : items) {
				map.put(builder.build(item), item);
			}
		}
		return map;
	}

	/** item key -> item, the key being the result of the named no-argument method of the class. */
	public static Map buildMapFromCollection(Collection items, Class type, String methodName) throws Exception {
		final Method m = type.getMethod(methodName);
		Map<Object, Object> map = new LinkedHashMap<Object, Object>();
		if (items != null) {
			for (Object item : items) {
				map.put(m.invoke(item), item);
			}
		}
		return map;
	}
}
