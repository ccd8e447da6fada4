package br.com.meldaria.modelcore.gateway.sincronizador.error;

/**
 * Base of the failures of the gateway collector (database reads, result sets, files, writes and the
 * HTTP sync). Checked: the collector's methods declare the specific subtypes they throw.
 */
public class ColetorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ColetorException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public ColetorException(String msg) {
		super(msg);
	}

}
