/*
 * Holds the three text fields of a cheque's CMC7 line and two amounts as plain getters and
 * setters. BoaVistaServiceRequest fills it, and BoaVistaServiceLoader writes each value into the
 * chequeBlocoInferior element of the request XML.
 */
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;

public class BoaVistaCheque {

	private String cmc7Campo1;

	private String cmc7Campo2;

	private String cmc7Campo3;

	/**
	 * When built through BoaVistaServiceRequest.setBoaVistaCheque(String, BigDecimal), this amount
	 * and cmc7Valor get the same value.
	 */
	private BigDecimal cmc7TotalCheque;

	private BigDecimal cmc7Valor;

	public String getCmc7Campo1() {
		return cmc7Campo1;
	}

	public void setCmc7Campo1(String cmc7Campo1) {
		this.cmc7Campo1 = cmc7Campo1;
	}

	public String getCmc7Campo2() {
		return cmc7Campo2;
	}

	public void setCmc7Campo2(String cmc7Campo2) {
		this.cmc7Campo2 = cmc7Campo2;
	}

	public String getCmc7Campo3() {
		return cmc7Campo3;
	}

	public void setCmc7Campo3(String cmc7Campo3) {
		this.cmc7Campo3 = cmc7Campo3;
	}

	public BigDecimal getCmc7TotalCheque() {
		return cmc7TotalCheque;
	}

	public void setCmc7TotalCheque(BigDecimal cmc7TotalCheque) {
		this.cmc7TotalCheque = cmc7TotalCheque;
	}

	public BigDecimal getCmc7Valor() {
		return cmc7Valor;
	}

	public void setCmc7Valor(BigDecimal cmc7Valor) {
		this.cmc7Valor = cmc7Valor;
	}

}
