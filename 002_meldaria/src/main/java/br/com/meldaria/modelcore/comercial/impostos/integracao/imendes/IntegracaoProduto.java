/*
 * Mutable holder of a product code, its NCM string and a code stored as codEspecSt, with only
 * constructors and accessors.
 */
package br.com.meldaria.modelcore.comercial.impostos.integracao.imendes;

import java.math.BigDecimal;

public class IntegracaoProduto {
	private BigDecimal codProd;
	private String ncm;
	private BigDecimal codEspecSt;

	public IntegracaoProduto() {
		super();
	}
	
	/**
	 * The codEspec argument is stored in the codEspecSt field.
	 */
	public IntegracaoProduto(BigDecimal codProd, String ncm, BigDecimal codEspec) {
		super();
		this.codProd = codProd;
		this.ncm = ncm;
		this.codEspecSt = codEspec;
	}

	public BigDecimal getCodProd() {
		return codProd;
	}

	public void setCodProd(BigDecimal codProd) {
		this.codProd = codProd;
	}

	public String getNcm() {
		return ncm;
	}

	public void setNcm(String ncm) {
		this.ncm = ncm;
	}

	public BigDecimal getCodEspecSt() {
		return codEspecSt;
	}

	public void setCodEspecSt(BigDecimal codEspecSt) {
		this.codEspecSt = codEspecSt;
	}
	
}
