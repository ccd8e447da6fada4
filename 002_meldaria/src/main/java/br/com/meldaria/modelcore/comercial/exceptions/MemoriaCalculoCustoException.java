/*
 * Subclass of MGEModelException whose single constructor forwards a message, with a fixed
 * serialVersionUID.
 */
package br.com.meldaria.modelcore.comercial.exceptions;

import br.com.meldaria.modelcore.MGEModelException;

public class MemoriaCalculoCustoException extends MGEModelException {
	private static final long serialVersionUID = 1L;

	public MemoriaCalculoCustoException(String message) {
		super(message);
	}

}
