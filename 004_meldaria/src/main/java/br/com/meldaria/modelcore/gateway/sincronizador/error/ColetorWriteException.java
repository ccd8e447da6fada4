/*
 * Signals a failure while processing records already retrieved from the database. Each constructor
 * pairs either the default or a caller message with an optional underlying cause.
 */
package br.com.meldaria.modelcore.gateway.sincronizador.error;

public class ColetorWriteException extends ColetorException {

	public ColetorWriteException(Throwable cause) {
		super("Falha ao processar os registros recuperados do banco de dados", cause);
	}
	
	public ColetorWriteException() {
		super("Falha ao processar os registros recuperados do banco de dados");
	}
	
	public ColetorWriteException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public ColetorWriteException(String msg) {
		super(msg);
	}

}
