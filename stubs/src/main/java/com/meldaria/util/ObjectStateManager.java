// Replacement for com.meldaria.util.ObjectStateManager: saves the fields of an object and puts them back.
package com.meldaria.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ObjectStateManager {

	/** Marks the objects whose state can be saved and restored. */
	public interface RecoverableState {
	}

	private static final Map<Object, Map<Field, Object>> STATES = Collections.synchronizedMap(new WeakHashMap<Object, Map<Field, Object>>());

	/** Keeps the current value of each instance field (copies of serializable values). */
	public static void saveState(RecoverableState o) {
		Map<Field, Object> values = new HashMap<Field, Object>();
		for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
					continue;
				}
				try {
					f.setAccessible(true);
					Object v = f.get(o);
					values.put(f, v instanceof java.io.Serializable && !(v instanceof String) && !(v instanceof Number) ? copy(v) : v);
				} catch (Exception e) {
					throw new IllegalStateException("Erro ao salvar o estado de " + o.getClass().getName(), e);
				}
			}
		}
		STATES.put(o, values);
	}

	/** Puts back the values kept by the last saveState. */
	public static void restore(RecoverableState o) {
		Map<Field, Object> values = STATES.get(o);
		if (values == null) {
			return;
		}
		for (Map.Entry<Field, Object> e : values.entrySet()) {
			try {
				if (!Modifier.isFinal(e.getKey().getModifiers())) {
					e.getKey().set(o, e.getValue() instanceof java.io.Serializable ? copy(e.getValue()) : e.getValue());
				}
			} catch (Exception ex) {
				throw new IllegalStateException("Erro ao restaurar o estado de " + o.getClass().getName(), ex);
			}
		}
	}

	private static Object copy(Object v) {
		try {
			return ObjectSerializer.cloneObject(v);
		} catch (Exception e) {
			return v;
		}
	}
}
