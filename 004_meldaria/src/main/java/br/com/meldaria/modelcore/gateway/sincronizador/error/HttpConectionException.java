/*
 * Signals a failure to synchronise data with the gateway, as raised by ConsoleConnection.
 * Constructors take either the default message or a custom message.
 */
package br.com.meldaria.modelcore.gateway.sincronizador.error;

public class HttpConectionException extends ColetorException {
	
	public HttpConectionException(Throwable cause) {
		super("Falha ao sicronizar dados com o gateway");
	}
	
	public HttpConectionException() {
		super("Falha ao sicronizar dados com o gateway");
	}
	
	public HttpConectionException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public HttpConectionException(String msg) {
		super(msg);
	}

}
