/*
 * Cheque transfer event, type T, holding the transfer number and the origin and destination bank
 * account codes.
 */
package br.com.meldaria.modelcore.cheque;

import java.math.BigDecimal;

public class TransferenciaCheque extends EventoCheque {

	private BigDecimal numTransf;
	private BigDecimal codCtaBcoOrig;
	private BigDecimal codCtaBcoDest;

	public BigDecimal getNumTransf() {
		return numTransf;
	}

	public void setNumTransf(BigDecimal numTransf) {
		this.numTransf = numTransf;
	}

	public BigDecimal getCodCtaBcoOrig() {
		return codCtaBcoOrig;
	}

	/**
	 * All three values stay null until their setters are called, and nothing here compares origin
	 * with destination.
	 */
	public void setCodCtaBcoOrig(BigDecimal nuBcoOrig) {
		this.codCtaBcoOrig = nuBcoOrig;
	}

	public BigDecimal getCodCtaBcoDest() {
		return codCtaBcoDest;
	}

	public void setCodCtaBcoDest(BigDecimal nuBcoDest) {
		this.codCtaBcoDest = nuBcoDest;
	}

	@Override
	public String getTipo() {
		return TipoEventoCheque.TRANSFERENCIA.getValue();
	}

}
