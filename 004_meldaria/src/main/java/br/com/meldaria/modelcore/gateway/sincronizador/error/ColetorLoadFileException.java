/*
 * Wraps a failure to load an SQL resource file, keeping the original cause for the stack trace.
 */
package br.com.meldaria.modelcore.gateway.sincronizador.error;

public class ColetorLoadFileException extends ColetorException {

	public ColetorLoadFileException(Throwable cause) {
		super("Falha ao carregar arquivo sql", cause);
	}

}
