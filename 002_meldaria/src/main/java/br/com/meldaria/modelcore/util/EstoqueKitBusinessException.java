/*
 * Kit-specific business exception that passes a message or cause, plus a core key, straight to
 * EstoqueBusinessException.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.comercial.EstoqueBusinessException;

public class EstoqueKitBusinessException extends EstoqueBusinessException {
	private static final long serialVersionUID = 7600128910322777496L;

	public EstoqueKitBusinessException(String message, String coreKey) {
		super(message, coreKey);
	}

	public EstoqueKitBusinessException(Throwable cause, String coreKey) {
		super(cause, coreKey);
	}
}
