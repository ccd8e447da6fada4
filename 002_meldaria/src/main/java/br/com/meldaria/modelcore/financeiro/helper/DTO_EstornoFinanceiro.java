/*
 * Mutable holder for one financial record's NUFIN, NUBCO, NUDEV and settlement timestamp, filled
 * by EstornoMultiploHelper.getFinanceirosPorNUBCO and collected there into groups.
 */
package br.com.meldaria.modelcore.financeiro.helper;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Esta classe amarzena informações do financeiro a ser analisado em
 * @link br.com.meldaria.modelcore.financeiro.helper.EstornoMultiploHelper 
 * 
 *
 */
public class DTO_EstornoFinanceiro {

	/**
	 * getFinanceirosPorNUBCO stores the absolute value here, while its grouping uses the value
	 * with its sign.
	 */
	private BigDecimal nuDev;
	private BigDecimal nuBco;
	private BigDecimal nuFin;
	private Date dhBaixa;
	
	public DTO_EstornoFinanceiro() {
	}

	public BigDecimal getNuDev() {
		return nuDev;
	}

	public void setNuDev(BigDecimal nuDev) {
		this.nuDev = nuDev;
	}

	public BigDecimal getNuBco() {
		return nuBco;
	}

	public void setNuBco(BigDecimal nuBco) {
		this.nuBco = nuBco;
	}

	public BigDecimal getNuFin() {
		return nuFin;
	}

	public void setNuFin(BigDecimal nuFin) {
		this.nuFin = nuFin;
	}

	public Date getDhBaixa() {
		return dhBaixa;
	}

	public void setDhBaixa(Date dhBaixa) {
		this.dhBaixa = dhBaixa;
	}


	
}
