package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.bsh.BSHScriptlet;

import java.math.BigDecimal;

/**
 * Helper para ajudar a processar scripts do MeldariaJapeBsh (melhor dizendo o BSH).
 */
public class ScriptHelpper {
	
	/**
	 * Executa o script passado.
	 * @param idControle Idenficador unico para diferenciar de outras execuções (ex. PK da CC, NUNOTA...).
	 * @param nomePropriedade Nome da propriedade para diferenciar eventos sobre a mesma entidade.
	 * @param script Script a ser executado.
	 * @return resultado da execução do script.
	 */
	public static Object executeScript(BigDecimal idControle, String nomePropriedade, String script) throws Exception {
		//
		// Obtem a instancia do SKJapeBsh
		//
		BSHScriptlet.Domain domain = BSHScriptlet.getSharedInstance().getDomain("DWFShared", "CommonControlScriptDomain");
		// Combining property name and control id keeps events on the same entity apart; the same
		// pair always yields the same id.
		String scriptletId = "script:" + nomePropriedade + ":" + idControle;
		//
		// Adiciona o scripttlet ao domain para ser executado
		//
		domain.addNewScriptlet(scriptletId, script, 1);
		BSHScriptlet.Domain.ExecutionEnvironment executionEnvironment = domain.buildExecutionEnvironment();
		//
		// Executa o script.
		//
		Object result = executionEnvironment.execute(scriptletId, null, null);
		return result;
	}

}
