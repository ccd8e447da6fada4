package br.com.meldaria.modelcore.automacao.testes.util;

/**Enumerador que contem status que o executador de teste pode estar.
 *  
 */
public enum TestesRunnerStatus {
	/**
	 * RunTestes starts PARADO; the listener sets EXECUTANDO when the run starts and PARADO when it
	 * ends.
	 */
	EXECUTANDO, PARADO
}
