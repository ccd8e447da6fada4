/*
 * Checked exception with no extra state, built empty, from a message or from a cause.
 */
package br.com.meldaria.modelcore.comercial.nfe;

public class EventNfeException extends Exception {

	public EventNfeException() {
	}

	public EventNfeException(Throwable cause) {
		super(cause);
	}

	public EventNfeException(String message){
		super(message);
	}
	
}
