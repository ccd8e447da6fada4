/*
 * Signals a failure while reading records fetched from the database. Constructors give either a
 * fixed default message or a caller-supplied one, optionally with a cause.
 */
package br.com.meldaria.modelcore.gateway.sincronizador.error;

public class ColetorResultSetException extends ColetorException {

	public ColetorResultSetException(Throwable cause) {
		super("Falha na leitura dos registros recuperados do bando de dados");
	}
	
	public ColetorResultSetException() {
		super("Falha na leitura dos registros recuperados do bando de dados");
	}
	public ColetorResultSetException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public ColetorResultSetException(String msg) {
		super(msg);
	}

}
