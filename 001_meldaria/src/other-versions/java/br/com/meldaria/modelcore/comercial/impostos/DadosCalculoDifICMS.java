/*
 * Holds, through plain getters and setters with no logic or validation, the inputs and results of
 * one DifICMS calculation for a note item. These include flags and the method choice, origin and
 * destination UFs, the nuNota and sequencia keys, product and group codes, and the monetary bases,
 * rates and values.
 */
package br.com.meldaria.modelcore.comercial.impostos;

import java.math.BigDecimal;

public class DadosCalculoDifICMS {

	/**
	 * The boolean flags default to false and the String fields to null until a setter runs.
	 */
	private boolean calcDifItem;
	private boolean gravarSeparado;
	private String metodoDeCalculo;
	private boolean consideraFcpInterno;
	private String calcDifICMS;
	private String origem;
	private String ufOrigem;
	private String ufDestino;
	/**
	 * nuNota, sequencia, vlrContabil, baseICMS, codProd and codGrupoProd have no initializer and
	 * stay null until set. Arithmetic on their getters therefore needs a prior setter call.
	 */
	private BigDecimal nuNota;
	private BigDecimal sequencia;
	/**
	 * ufEmp, aliqICMS, vlrICMS, vlrDifICMS, aliqDiferenca, vlrIPI and aliqFcpInterno start at
	 * BigDecimal.ZERO, so reading them before a setter gives zero rather than null.
	 */
	private BigDecimal ufEmp = BigDecimal.ZERO;
	private BigDecimal vlrContabil;
	private BigDecimal baseICMS;
	private BigDecimal aliqICMS = BigDecimal.ZERO;
	private BigDecimal vlrICMS = BigDecimal.ZERO;
	private BigDecimal vlrDifICMS = BigDecimal.ZERO;
	private BigDecimal aliqDiferenca = BigDecimal.ZERO;
	private BigDecimal vlrIPI = BigDecimal.ZERO;
	private BigDecimal codProd;
	private BigDecimal codGrupoProd;
	private BigDecimal aliqFcpInterno = BigDecimal.ZERO;

	public boolean isCalcDifItem() {
		return calcDifItem;
	}

	public void setCalcDifItem(boolean calcDifItem) {
		this.calcDifItem = calcDifItem;
	}

	public boolean isGravarSeparado() {
		return gravarSeparado;
	}

	public void setGravarSeparado(boolean gravarSeparado) {
		this.gravarSeparado = gravarSeparado;
	}

	public String getMetodoDeCalculo() {
		return metodoDeCalculo;
	}

	public void setMetodoDeCalculo(String metodoDeCalculo) {
		this.metodoDeCalculo = metodoDeCalculo;
	}

	public boolean isConsideraFcpInterno() {
		return consideraFcpInterno;
	}

	public void setConsideraFcpInterno(boolean consideraFcpInterno) {
		this.consideraFcpInterno = consideraFcpInterno;
	}

	public String getCalcDifICMS() {
		return calcDifICMS;
	}

	public void setCalcDifICMS(String calcDifICMS) {
		this.calcDifICMS = calcDifICMS;
	}

	public String getOrigem() {
		return origem;
	}

	public void setOrigem(String origem) {
		this.origem = origem;
	}

	public String getUfOrigem() {
		return ufOrigem;
	}

	public void setUfOrigem(String ufOrigem) {
		this.ufOrigem = ufOrigem;
	}

	public String getUfDestino() {
		return ufDestino;
	}

	public void setUfDestino(String ufDestino) {
		this.ufDestino = ufDestino;
	}

	public BigDecimal getNuNota() {
		return nuNota;
	}

	public void setNuNota(BigDecimal nuNota) {
		this.nuNota = nuNota;
	}

	public BigDecimal getSequencia() {
		return sequencia;
	}

	public void setSequencia(BigDecimal sequencia) {
		this.sequencia = sequencia;
	}

	public BigDecimal getUfEmp() {
		return ufEmp;
	}

	/**
	 * Setters store the reference as given. BigDecimal is immutable, so sharing it with the caller
	 * cannot change this object's value, but a null argument replaces the zero default.
	 */
	public void setUfEmp(BigDecimal ufEmp) {
		this.ufEmp = ufEmp;
	}

	public BigDecimal getVlrContabil() {
		return vlrContabil;
	}

	public void setVlrContabil(BigDecimal vlrContabil) {
		this.vlrContabil = vlrContabil;
	}

	public BigDecimal getBaseICMS() {
		return baseICMS;
	}

	public void setBaseICMS(BigDecimal baseICMS) {
		this.baseICMS = baseICMS;
	}

	public BigDecimal getAliqICMS() {
		return aliqICMS;
	}

	public void setAliqICMS(BigDecimal aliqICMS) {
		this.aliqICMS = aliqICMS;
	}

	public BigDecimal getVlrICMS() {
		return vlrICMS;
	}

	public void setVlrICMS(BigDecimal vlrICMS) {
		this.vlrICMS = vlrICMS;
	}

	public BigDecimal getVlrDifICMS() {
		return vlrDifICMS;
	}

	public void setVlrDifICMS(BigDecimal vlrDifICMS) {
		this.vlrDifICMS = vlrDifICMS;
	}

	public BigDecimal getAliqDiferenca() {
		return aliqDiferenca;
	}

	public void setAliqDiferenca(BigDecimal aliqDiferenca) {
		this.aliqDiferenca = aliqDiferenca;
	}

	public BigDecimal getVlrIPI() {
		return vlrIPI;
	}

	public void setVlrIPI(BigDecimal vlrIPI) {
		this.vlrIPI = vlrIPI;
	}

	public BigDecimal getCodProd() {
		return codProd;
	}

	public void setCodProd(BigDecimal codProd) {
		this.codProd = codProd;
	}

	public BigDecimal getCodGrupoProd() {
		return codGrupoProd;
	}

	public void setCodGrupoProd(BigDecimal codGrupoProd) {
		this.codGrupoProd = codGrupoProd;
	}

	public BigDecimal getAliqFcpInterno() {
		return aliqFcpInterno;
	}

	public void setAliqFcpInterno(BigDecimal aliqFcpInterno) {
		this.aliqFcpInterno = aliqFcpInterno;
	}
}
