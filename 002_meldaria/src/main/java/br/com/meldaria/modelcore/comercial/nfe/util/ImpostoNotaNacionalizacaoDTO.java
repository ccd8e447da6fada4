/*
 * Holds four BigDecimal amounts for a nationalization note: II, PIS, COFINS and customs expenses.
 * Each getter returns BigDecimal.ZERO in place of null, so callers can add the amounts without
 * null checks. toString prints the raw fields, so an unset amount appears there as null while its
 * getter reports zero.
 */
package br.com.meldaria.modelcore.comercial.nfe.util;

import java.math.BigDecimal;

public class ImpostoNotaNacionalizacaoDTO {

	private BigDecimal vlrII;
	
	private BigDecimal vlrPis;

	private BigDecimal vlrCofins;

	private BigDecimal vlrDespAdu;

	/**
	 * Setting null again makes this getter report zero.
	 */
	public BigDecimal getVlrII() {
		if (vlrII == null) {
			return BigDecimal.ZERO;
		}
		return vlrII;
	}
	
	public void setVlrII(BigDecimal vlrII) {
		this.vlrII = vlrII;
	}

	public BigDecimal getVlrPis() {
		if (vlrPis == null) {
			return BigDecimal.ZERO;
		}
		return vlrPis;
	}

	public void setVlrPis(BigDecimal vlrPis) {
		this.vlrPis = vlrPis;
	}

	public BigDecimal getVlrCofins() {
		if (vlrCofins == null) {
			return BigDecimal.ZERO;
		}
		return vlrCofins;
	}

	public void setVlrDespAdu(BigDecimal vlrDespAdu) {
		this.vlrDespAdu = vlrDespAdu;
	}

	public BigDecimal getVlrDespAdu() {
		if (vlrDespAdu == null) {
			return BigDecimal.ZERO;
		}
		return vlrDespAdu;
	}

	public void setVlrCofins(BigDecimal vlrCofins) {
		this.vlrCofins = vlrCofins;
	}

	@Override
	public String toString() {
		return "ImpostoNotaNacionalizacaoDTO [vlrII=" + vlrII + ", vlrPis=" + vlrPis + ", vlrCofins=" + vlrCofins
				+ ", vlrDespAdu=" + vlrDespAdu + "]";
	}

}
