/*
 * Mutable holder for an item's codBen string and two BigDecimal amounts, perCredPresumido and
 * vlrCredPresumido, with plain accessors, no validation and null defaults.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import java.math.BigDecimal;

public class ImpostoItemBenef {
	private String codBen;
	private BigDecimal perCredPresumido;
	private BigDecimal vlrCredPresumido;

	public String getCodBen() {
		return this.codBen;
	}
	public void setCodBen(String codBen) {
		this.codBen = codBen;
	}
	public BigDecimal getPerCredPresumido() {
		return this.perCredPresumido;
	}
	public void setPerCredPresumido(BigDecimal perCredPresumido) {
		this.perCredPresumido = perCredPresumido;
	}
	public BigDecimal getVlrCredPresumido() {
		return this.vlrCredPresumido;
	}
	public void setVlrCredPresumido(BigDecimal vlrCredPresumido) {
		this.vlrCredPresumido = vlrCredPresumido;
	}
}
