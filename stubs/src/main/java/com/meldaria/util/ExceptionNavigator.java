// Replacement for com.meldaria.util.ExceptionNavigator: messages from the cause chain of an exception.
package com.meldaria.util;

import java.util.IdentityHashMap;
import java.util.Map;

public class ExceptionNavigator {

	/** Message of the outermost throwable that has one (else the class name of the given one). */
	public static String getFirstNotEmptyMessage(Throwable t) {
		Map<Throwable, Boolean> seen = new IdentityHashMap<Throwable, Boolean>();
		for (Throwable cur = t; cur != null && !seen.containsKey(cur); cur = cur.getCause()) {
			seen.put(cur, Boolean.TRUE);
			if (!StringUtils.isEmpty(cur.getMessage())) {
				return cur.getMessage();
			}
		}
		return t == null ? null : t.getClass().getName();
	}

	/** Message of the innermost throwable that has one (else the class name of the given one). */
	public static String getLastNotEmptyMessage(Throwable t) {
		String last = null;
		Map<Throwable, Boolean> seen = new IdentityHashMap<Throwable, Boolean>();
		for (Throwable cur = t; cur != null && !seen.containsKey(cur); cur = cur.getCause()) {
			seen.put(cur, Boolean.TRUE);
			if (!StringUtils.isEmpty(cur.getMessage())) {
				last = cur.getMessage();
			}
		}
		return last != null ? last : t == null ? null : t.getClass().getName();
	}
}
