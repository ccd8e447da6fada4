/*
 * Carries the inputs and results of one ICMS difference calculation for a note item as mutable
 * getter and setter properties, with no logic of its own. The values are item identity, origin and
 * destination states, accounting value, ICMS base, rate and value, IPI value, the rate difference
 * and the resulting difference value.
 */
package br.com.meldaria.modelcore.comercial.impostos;

import java.math.BigDecimal;

public class DadosCalculoDifICMS {
	
	/**
	 * Both flags start false until set.
	 */
	private boolean calcDifItem;
	private boolean gravarSeparado;
	/**
	 * These strings are stored as given; nothing here checks them against allowed values.
	 */
	private String metodoDeCalculo;
	private String calcDifICMS;
	private String origem;
	private String ufOrigem;
	private String ufDestino;
	private BigDecimal nuNota;
	private BigDecimal sequencia;
	/**
	 * ufEmp, aliqICMS, vlrICMS, vlrDifICMS and vlrIPI start at zero rather than null. Code reading
	 * them from an object where they were never set can therefore do BigDecimal arithmetic without
	 * a null check.
	 */
	private BigDecimal ufEmp = BigDecimal.ZERO;
	/**
	 * vlrContabil and baseICMS have no default, so their getters return null until a value is set.
	 */
	private BigDecimal vlrContabil;
	private BigDecimal baseICMS;
	private BigDecimal aliqICMS = BigDecimal.ZERO;
	private BigDecimal vlrICMS = BigDecimal.ZERO;
	private BigDecimal vlrDifICMS = BigDecimal.ZERO;
	/**
	 * Unlike aliqICMS, this rate has no zero default and reads as null until set.
	 */
	private BigDecimal aliqDiferenca;
	private BigDecimal vlrIPI = BigDecimal.ZERO;
	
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
	 * Setters store the reference as given. Passing null replaces the zero default, and sharing
	 * the reference is harmless because BigDecimal is immutable.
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

}
