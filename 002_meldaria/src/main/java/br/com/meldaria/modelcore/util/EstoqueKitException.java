/*
 * Kit-specific stock exception offering only the no-argument and message constructors of
 * EstoqueException.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.comercial.EstoqueException;

public class EstoqueKitException extends EstoqueException {

	public EstoqueKitException() {
		super();
	}

	public EstoqueKitException(String text) {
		super(text);
	}

}
