/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.BSHScriptedMethod.
 * A BeanShell script run with local variables.
 */
package br.com.meldaria.jape.dao;

import java.util.Map;

import bsh.Interpreter;

public class BSHScriptedMethod {
	private final String script;

	public BSHScriptedMethod(String script) {
		this.script = script;
	}

	public Object execute(Map locals) throws Exception {
		Interpreter bsh = new Interpreter();
		if (locals != null) {
			for (Object o : locals.entrySet()) {
				Map.Entry e = (Map.Entry) o;
				bsh.set(String.valueOf(e.getKey()), e.getValue());
			}
		}
		return bsh.eval(script);
	}

	public void executeVoid(Map locals) throws Exception {
		execute(locals);
	}
}
