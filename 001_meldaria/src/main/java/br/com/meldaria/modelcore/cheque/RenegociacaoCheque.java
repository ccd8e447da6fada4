/*
 * Cheque renegotiation event, type N, carrying the renegotiation number, which stays null until
 * setNuReneg is called.
 */
package br.com.meldaria.modelcore.cheque;

import java.math.BigDecimal;

public class RenegociacaoCheque extends EventoCheque {

	private BigDecimal nuReneg;

	public BigDecimal getNuReneg() {
		return nuReneg;
	}

	public void setNuReneg(BigDecimal nuReneg) {
		this.nuReneg = nuReneg;
	}

	@Override
	public String getTipo() {
		return TipoEventoCheque.RENEGOCIACAO.getValue();
	}

}
