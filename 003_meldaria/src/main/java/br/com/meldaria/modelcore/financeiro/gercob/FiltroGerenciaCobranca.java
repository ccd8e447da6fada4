/*
 * Serializable filter for collection queries: a partner code, a filter expression with its
 * parameter collection, a due-date range and two flags. The fields have plain accessors, and
 * buildClone gives a copy whose parameter list can be changed without touching the original.
 */
package br.com.meldaria.modelcore.financeiro.gercob;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class FiltroGerenciaCobranca implements Serializable {

	private java.math.BigDecimal codParc;
	private String expFiltro;
	/**
	 * Raw Collection; the setter stores the caller's own collection, so later changes made by the
	 * caller show up here.
	 */
	private Collection expParams;
	private java.sql.Timestamp vctoFin;
	private java.sql.Timestamp vctoIni;
	private boolean previsaoVencida;
	private boolean jurosMultasCalculados;

	public boolean isJurosMultasCalculados() {
		return jurosMultasCalculados;
	}

	public void setJurosMultasCalculados(boolean jurosMultasCalculados) {
		this.jurosMultasCalculados = jurosMultasCalculados;
	}

	public void setCodParc(BigDecimal m_CodParc) {
		this.codParc = m_CodParc;
	}

	public BigDecimal getCodParc() {
		return codParc;
	}

	public void setExpFiltro(String expFiltro) {
		this.expFiltro = expFiltro;
	}

	public String getExpFiltro() {
		return this.expFiltro;
	}

	public void setExpParams(Collection expParams) {
		this.expParams = expParams;
	}

	public Collection getExpParams() {
		return this.expParams;
	}

	public void setPrevisaoVencida(boolean m_previsaoVencida) {
		this.previsaoVencida = m_previsaoVencida;
	}

	public boolean isPrevisaoVencida() {
		return previsaoVencida;
	}

	public void setVctoFin(Timestamp m_vctoFin) {
		this.vctoFin = m_vctoFin;
	}

	public Timestamp getVctoFin() {
		return vctoFin;
	}

	public void setVctoIni(Timestamp m_vctoIni) {
		this.vctoIni = m_vctoIni;
	}

	public Timestamp getVctoIni() {
		return vctoIni;
	}

	/**
	 * Fields are copied by reference except expParams, which goes into a new ArrayList or stays
	 * null; the Timestamps are shared, so changing one through setTime affects both objects.
	 */
	public FiltroGerenciaCobranca buildClone() {
		FiltroGerenciaCobranca clone = new FiltroGerenciaCobranca();
		clone.codParc = this.codParc;
		clone.expFiltro = this.expFiltro;
		clone.expParams = (this.expParams == null) ? null : new ArrayList(this.expParams);
		clone.previsaoVencida = this.previsaoVencida;
		clone.vctoFin = this.vctoFin;
		clone.vctoIni = this.vctoIni;
		return clone;
	}

}
