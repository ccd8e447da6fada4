/*
 * Plain mutable holder for one tax's rate, base, amount and related codes, read and written
 * through getters and setters with no calculation or checks of its own. Fields are
 * package-private, so code in the same package can also set them directly.
 */
package br.com.meldaria.modelcore.comercial.impostos;

import java.math.BigDecimal;

public class ImpostoInfo {
	double aliquota;
	double base;
	double valor;
	int codTributacao;
	String tipoDeducao;
	double percDeducao;
	String codTribMunicipio;
	/**
	 * Kept as BigDecimal while the other numeric fields are primitives, so it starts as null
	 * rather than zero until set.
	 */
	BigDecimal codTipServico;
	public double getAliquota() {
		return aliquota;
	}
	public void setAliquota(double aliquota) {
		this.aliquota = aliquota;
	}
	public double getBase() {
		return base;
	}
	public void setBase(double base) {
		this.base = base;
	}
	public int getCodTributacao() {
		return codTributacao;
	}
	public void setCodTributacao(int codTributacao) {
		this.codTributacao = codTributacao;
	}
	public double getValor() {
		return valor;
	}
	public void setValor(double valor) {
		this.valor = valor;
	}
	public String getTipoDeducao() {
		return tipoDeducao;
	}
	public void setTipoDeducao(String tipoDeducao) {
		this.tipoDeducao = tipoDeducao;
	}
	public double getPercDeducao() {
		return percDeducao;
	}
	public void setPercDeducao(double percDeducao) {
		this.percDeducao = percDeducao;
	}
	public String getCodTribMunicipio() {
		return codTribMunicipio;
	}
	public void setCodTribMunicipio(String codTribMunicipio) {
		this.codTribMunicipio = codTribMunicipio;
	}
	public BigDecimal getCodTipServico() {
		return codTipServico;
	}
	public void setCodTipServico(BigDecimal codTipServico) {
		this.codTipServico = codTipServico;
	}
}
