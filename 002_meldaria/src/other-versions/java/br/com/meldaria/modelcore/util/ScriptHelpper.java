/*
 * Adds a script to a shared scripting domain under an id built from the property name and control
 * id, then runs it and returns its result.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.bsh.BSHScriptlet;

import java.math.BigDecimal;

public class ScriptHelpper {
	public static Object executeScript(BigDecimal idControle, String nomePropriedade, String script) throws Exception {
		BSHScriptlet.Domain domain = BSHScriptlet.getSharedInstance().getDomain("DWFShared", "CommonControlScriptDomain");
		// For example, property "visivel" with id 12 gives "script:visivel:12".
		String scriptletId = "script:" + nomePropriedade + ":" + idControle;
		domain.addNewScriptlet(scriptletId, script, 1);
		BSHScriptlet.Domain.ExecutionEnvironment executionEnvironment = domain.buildExecutionEnvironment();
		Object result = executionEnvironment.execute(scriptletId, null, null);
		return result;
	}
}
