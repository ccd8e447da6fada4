/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.DefaultScriptEvaluer.
 * Base of the code's BeanShell script evaluators: builds scripted methods once (compile) and gives the
 * scripts the caller's context.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.util.JapeSessionContext;

import java.io.Serializable;
import java.util.Map;

public class DefaultScriptEvaluer implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean voidResult;
	private transient boolean compiled;

	public void setVoidResult(boolean voidResult) {
		this.voidResult = voidResult;
	}

	public boolean isVoidResult() {
		return voidResult;
	}

	/** Builds the scripted methods (prepareScriptedMethods) the first time. */
	public void compile() throws Exception {
		if (!compiled) {
			prepareScriptedMethods();
			compiled = true;
		}
	}

	/** Where subclasses build their scripted methods. */
	protected void prepareScriptedMethods() throws Exception {
		compiled = true;
	}

	public BSHScriptedMethod buildScriptedMethod(String script) throws Exception {
		bsh.Parser parser = new bsh.Parser(new java.io.StringReader(script));
		while (!parser.Line()) {
			// reads the whole script: a syntax error is reported here
		}
		return new BSHScriptedMethod(script);
	}

	/** Puts the caller's context properties (logged user, ...) among the script's variables. */
	public void injectContext(Map locals) {
		for (Map.Entry<String, Object> e : JapeSessionContext.getProperties().entrySet()) {
			if (!locals.containsKey(e.getKey())) {
				locals.put(e.getKey(), e.getValue());
			}
		}
	}
}
