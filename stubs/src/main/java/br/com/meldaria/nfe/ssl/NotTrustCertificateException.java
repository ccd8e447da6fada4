// Replacement for br.com.meldaria.nfe.ssl.NotTrustCertificateException (the maker's NF-e library, not served by any registry).
package br.com.meldaria.nfe.ssl;

import br.com.meldaria.nfe.exception.SanNFeException;

/**
 * The server's certificate is not trusted.
 */
public class NotTrustCertificateException extends SanNFeException {

	private static final long serialVersionUID = 1L;

	public NotTrustCertificateException(String message, Throwable cause) {
		super(message, cause);
	}
}
