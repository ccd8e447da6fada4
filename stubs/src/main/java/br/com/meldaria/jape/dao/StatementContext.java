/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.StatementContext.
 * Values shared by the code running in the current thread's transaction (cleared when it ends).
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.TransactionManager;

import java.util.HashMap;

public class StatementContext extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
	private static final String KEY = StatementContext.class.getName();

	public static StatementContext getCurrent() {
		java.util.Map<Object, Object> cache = TransactionManager.current().getTxCache();
		StatementContext ctx = (StatementContext) cache.get(KEY);
		if (ctx == null) {
			ctx = new StatementContext();
			cache.put(KEY, ctx);
		}
		return ctx;
	}
}
