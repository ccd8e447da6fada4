/*
 * Signals a failure to fetch records from the database. Constructors give either a fixed default
 * message or a caller-supplied one, with or without the underlying cause.
 */
package br.com.meldaria.modelcore.gateway.sincronizador.error;

public class ColetorSQLException extends ColetorException {

	public ColetorSQLException(Throwable cause) {
		super("Falha ao recuperar os registros no bando de dados", cause);
	}
	
	public ColetorSQLException() {
		super("Falha ao recuperar os registros no bando de dados");
	}
	
	public ColetorSQLException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public ColetorSQLException(String msg) {
		super(msg);
	}


}
