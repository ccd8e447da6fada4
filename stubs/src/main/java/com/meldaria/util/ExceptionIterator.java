// Replacement for com.meldaria.util.ExceptionIterator: walks the cause chain of an exception.
package com.meldaria.util;

import java.util.IdentityHashMap;
import java.util.Map;

public class ExceptionIterator {

	/** Called for each throwable of the chain; returning true stops there. */
	public static abstract class CauseIterator {
		public abstract boolean onNextCause(Throwable cause);
	}

	/** The first throwable of the chain (the given one included) that the iterator accepts, or null. */
	public static Throwable iterate(Throwable t, CauseIterator iterator) {
		Map<Throwable, Boolean> seen = new IdentityHashMap<Throwable, Boolean>();
		for (Throwable cur = t; cur != null && !seen.containsKey(cur); cur = cur.getCause()) {
			seen.put(cur, Boolean.TRUE);
			if (iterator.onNextCause(cur)) {
				return cur;
			}
		}
		return null;
	}

	/** Tells whether the throwable or one of its causes is of the class. */
	public static boolean isCausedBy(Throwable t, final Class<? extends Throwable> type) {
		return iterate(t, new CauseIterator() {
			@Override
			public boolean onNextCause(Throwable cause) {
				return type.isInstance(cause);
			}
		}) != null;
	}
}
