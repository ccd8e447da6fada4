/*
 * Fluent holder of an import template number, a company, a partner and an XML element. Each append
 * method sets one field and returns this, so calls can be chained.
 */
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;

import org.jdom.Element;

class DadosModeloImportacao {
	private BigDecimal nuModeloImportacao;
	private BigDecimal codEmp;
	private BigDecimal codParc;
	/**
	 * The reference is stored as passed, so later changes to that XML tree show through
	 * getElemInfo.
	 */
	private Element    infoElem;

	public BigDecimal getNuModeloImportacao() {
		return nuModeloImportacao;
	}

	public DadosModeloImportacao appendNuModeloImportacao(BigDecimal nuModeloImportacao) {
		this.nuModeloImportacao = nuModeloImportacao;
		return this;
	}

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public DadosModeloImportacao appendCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
		return this;
	}

	public BigDecimal getCodParc() {
		return codParc;
	}

	public DadosModeloImportacao appendCodParc(BigDecimal codParc) {
		this.codParc = codParc;
		return this;
	}

	public Element getElemInfo() {
		return infoElem;
	}

	public DadosModeloImportacao appendElemInfo(Element infoElem) {
		this.infoElem = infoElem;
		return this;
	}
}
