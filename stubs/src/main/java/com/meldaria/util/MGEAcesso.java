// Replacement for com.meldaria.util.MGEAcesso: the access rights of a user to a resource, as bit masks.
package com.meldaria.util;

import java.io.Serializable;

public class MGEAcesso implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int acessos;

	private final int acessosMaximos;

	/** acessos: the rights granted (bits); acessosMaximos: the rights the resource offers (bits). */
	public MGEAcesso(int acessos, int acessosMaximos) {
		this.acessos = acessos;
		this.acessosMaximos = acessosMaximos;
	}

	/** Tells whether every bit of the action is granted. */
	public boolean getPermissao(int acao) {
		return (acessos & acessosMaximos & acao) == acao;
	}
}
