/*
 * Stores, in mutable fields with plain getters and setters, the figures that one R2010 return
 * summary carries. Nothing is computed or checked here, so each value read back is exactly the
 * last one set, or its initial default.
 */
package br.com.meldaria.modelcore.reinf.eventos.v010300;

import br.com.meldaria.modelcore.reinf.eventos.ResumoEvento;

import java.math.BigDecimal;

/**
 * Resumo de um evento R2010 (serviços tomados) devolvido pela Receita: o prestador e os totais
 * de base, retenção e não retenção. Os valores começam em zero e os textos vazios.
 */
public class ResumoEventoR2010 extends ResumoEvento {
	/**
	 * Starts as "" rather than null, so reading it before any set gives an empty string. A setter
	 * given null replaces that default, and the getter then returns null.
	 */
	private String cnpjPrestador = "";
	private BigDecimal vlrTotalBaseRet = BigDecimal.ZERO;
	private BigDecimal vlrTotalRetPrinc = BigDecimal.ZERO;
	private BigDecimal vlrTotalRetAdic = BigDecimal.ZERO;
	private BigDecimal vlrTotalNRetPrinc = BigDecimal.ZERO;
	private BigDecimal vlrTotalNRetAdic = BigDecimal.ZERO;

	/**
	 * Sets the inherited tipoEvento to "R2010" for each instance; this class has no setter for it.
	 */
	public ResumoEventoR2010() {
		this.tipoEvento = "R2010";
	}

	public String getCnpjPrestador() {
		return cnpjPrestador;
	}

	public void setCnpjPrestador(String cnpjPrestador) {
		this.cnpjPrestador = cnpjPrestador;
	}

	public BigDecimal getVlrTotalBaseRet() {
		return vlrTotalBaseRet;
	}

	public void setVlrTotalBaseRet(BigDecimal vlrTotalBaseRet) {
		this.vlrTotalBaseRet = vlrTotalBaseRet;
	}

	public BigDecimal getVlrTotalRetPrinc() {
		return vlrTotalRetPrinc;
	}

	public void setVlrTotalRetPrinc(BigDecimal vlrTotalRetPrinc) {
		this.vlrTotalRetPrinc = vlrTotalRetPrinc;
	}

	public BigDecimal getVlrTotalRetAdic() {
		return vlrTotalRetAdic;
	}

	public void setVlrTotalRetAdic(BigDecimal vlrTotalRetAdic) {
		this.vlrTotalRetAdic = vlrTotalRetAdic;
	}

	public BigDecimal getVlrTotalNRetPrinc() {
		return vlrTotalNRetPrinc;
	}

	public void setVlrTotalNRetPrinc(BigDecimal vlrTotalNRetPrinc) {
		this.vlrTotalNRetPrinc = vlrTotalNRetPrinc;
	}

	public BigDecimal getVlrTotalNRetAdic() {
		return vlrTotalNRetAdic;
	}

	public void setVlrTotalNRetAdic(BigDecimal vlrTotalNRetAdic) {
		this.vlrTotalNRetAdic = vlrTotalNRetAdic;
	}
}
