/*
 * Replacement for the persistence layer class br.com.meldaria.jape.bsh.BSHScriptlet.
 * BeanShell scriptlets kept in named domains (per group); an execution environment runs them with the
 * value object ("vo"), the DAO ("dao") and the caller's local variables.
 */
package br.com.meldaria.jape.bsh;

import br.com.meldaria.jape.dao.EntityDAO;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import bsh.Interpreter;

public class BSHScriptlet {
	private static final BSHScriptlet SHARED = new BSHScriptlet();

	private final Map<Object, Map<String, Domain>> groups = new ConcurrentHashMap<Object, Map<String, Domain>>();

	public static BSHScriptlet getSharedInstance() {
		return SHARED;
	}

	public Domain getDomain(Object group, String name) {
		Map<String, Domain> domains = groups.computeIfAbsent(group, k -> new ConcurrentHashMap<String, Domain>());
		return domains.computeIfAbsent(name, k -> new Domain(name));
	}

	public void cleanGroup(Object group) {
		groups.remove(group);
	}

	public void cleanAllGroups() {
		groups.clear();
	}

	/** Called before each scriptlet of a batch runs; it may add local variables. */
	public interface ExecutionHook {
		void beforeExecute(Map locals, Object id);
	}

	public static class Domain {
		private final String name;
		private final Map<Object, String> scriptlets = new LinkedHashMap<Object, String>();

		Domain(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public synchronized void addNewScriptlet(Object id, String script, int type) {
			scriptlets.put(id, script);
		}

		public synchronized void removeScriptlet(Object id) {
			scriptlets.remove(id);
		}

		public synchronized boolean containsScriptlet(Object id) {
			return scriptlets.containsKey(id);
		}

		public ExecutionEnvironment buildExecutionEnvironment() {
			return new ExecutionEnvironment();
		}

		public class ExecutionEnvironment {
			private EntityDAO dao;
			private Object vo;
			private Collection<?> filter;

			public void setDao(EntityDAO dao) {
				this.dao = dao;
			}

			public void setVo(Object vo) {
				this.vo = vo;
			}

			/** Only these scriptlet ids (a collection, or a map's keys) run in a batch. */
			public void setScriptletFilter(Object filter) {
				if (filter instanceof Map) {
					this.filter = ((Map<?, ?>) filter).keySet();
				} else {
					this.filter = (Collection<?>) filter;
				}
			}

			public Object execute(Object id, Map locals, ExecutionHook hook) throws Exception {
				String script;
				synchronized (Domain.this) {
					script = scriptlets.get(id);
				}
				if (script == null) {
					throw new IllegalArgumentException("Scriptlet inexistente: " + id + " (" + name + ")");
				}
				Map<Object, Object> vars = new LinkedHashMap<Object, Object>();
				if (locals != null) {
					vars.putAll(locals);
				}
				if (hook != null) {
					hook.beforeExecute(vars, id);
				}
				Interpreter bsh = new Interpreter();
				bsh.set("vo", vo);
				bsh.set("dao", dao);
				for (Map.Entry<Object, Object> e : vars.entrySet()) {
					bsh.set(String.valueOf(e.getKey()), e.getValue());
				}
				return bsh.eval(script);
			}

			public Map executeBatch(Map locals) throws Exception {
				return executeBatch(locals, null);
			}

			/** Runs every scriptlet (or those of the filter); returns id -> result. */
			public Map executeBatch(Map locals, ExecutionHook hook) throws Exception {
				Map<Object, Object> results = new LinkedHashMap<Object, Object>();
				Collection<Object> ids;
				synchronized (Domain.this) {
					ids = new java.util.ArrayList<Object>(scriptlets.keySet());
				}
				for (Object id : ids) {
					if (filter == null || filter.contains(id)) {
						results.put(id, execute(id, locals, hook));
					}
				}
				return results;
			}
		}
	}
}
