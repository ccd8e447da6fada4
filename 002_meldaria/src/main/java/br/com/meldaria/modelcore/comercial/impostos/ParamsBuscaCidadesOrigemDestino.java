/*
 * A mutable holder with no logic of its own. Every field starts null and changes only through its
 * setter. A caller fills the values it has before passing the object on, and any getter returns
 * null for a value that was never set.
 */
package br.com.meldaria.modelcore.comercial.impostos;

import java.math.BigDecimal;

/**
 * What ImpostosHelpper.callSNK_ORIGEM_DESTINO needs to find the origin and destination of a note:
 * company, partners, delivery contact, kind of movement and the partner's ICMS class.
 */
public class ParamsBuscaCidadesOrigemDestino {
	/**
	 * The codes are BigDecimal, so compare them with compareTo rather than equals. equals also
	 * compares scale, which makes 1 and 1.0 unequal.
	 */
	private BigDecimal codEmp;
	private BigDecimal codEmpNegociacao;
	private BigDecimal codParc;
	private BigDecimal codParcDest;
	private BigDecimal codParcRemetente;
	private BigDecimal codContatoEntrega;
	/**
	 * tipMov and classICMS are stored exactly as given. Nothing here trims them, folds their case
	 * or checks them against allowed values.
	 */
	private String tipMov;
	private String classICMS;

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public BigDecimal getCodEmpNegociacao() {
		return codEmpNegociacao;
	}

	public void setCodEmpNegociacao(BigDecimal codEmpNegociacao) {
		this.codEmpNegociacao = codEmpNegociacao;
	}

	public BigDecimal getCodParc() {
		return codParc;
	}

	public void setCodParc(BigDecimal codParc) {
		this.codParc = codParc;
	}

	public BigDecimal getCodParcDest() {
		return codParcDest;
	}

	public void setCodParcDest(BigDecimal codParcDest) {
		this.codParcDest = codParcDest;
	}

	public BigDecimal getCodParcRemetente() {
		return codParcRemetente;
	}

	public void setCodParcRemetente(BigDecimal codParcRemetente) {
		this.codParcRemetente = codParcRemetente;
	}

	public BigDecimal getCodContatoEntrega() {
		return codContatoEntrega;
	}

	public void setCodContatoEntrega(BigDecimal codContatoEntrega) {
		this.codContatoEntrega = codContatoEntrega;
	}

	public String getTipMov() {
		return tipMov;
	}

	public void setTipMov(String tipMov) {
		this.tipMov = tipMov;
	}

	public String getClassICMS() {
		return classICMS;
	}

	public void setClassICMS(String classICMS) {
		this.classICMS = classICMS;
	}
}
