/*
 * Holds the settings for one DFe query: a fixed company, query type and service type, plus a
 * changeable NSU position, a missing NSU and a key.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import java.math.BigDecimal;

public class PreferenciasConsultaDFe {
	
	/**
	 * These three values are set only by the constructor and cannot change afterwards.
	 */
	private final Empresa empresa;
	private final String tipoConsulta;
	private final int tipoServico;
	
	/**
	 * Both NSU positions start at zero, while nsuFaltante and chaveNFe start as null until a
	 * setter is called, so readers of these two must handle null.
	 */
	private BigDecimal ultimoNSU = BigDecimal.ZERO;
	private BigDecimal startNSU = BigDecimal.ZERO;
	private BigDecimal nsuFaltante;
	private String chaveNFe;
	
	
	public PreferenciasConsultaDFe(Empresa empresa, String tipoConsulta, int tipoServico) {
		super();
		this.empresa = empresa;
		this.tipoConsulta = tipoConsulta;
		this.tipoServico = tipoServico;
	}
	
	
	public BigDecimal getUltimoNSU() {
		return ultimoNSU;
	}
	public void setUltimoNSU(BigDecimal ultimoNSU) {
		this.ultimoNSU = ultimoNSU;
	}
	public BigDecimal getStartNSU() {
		return startNSU;
	}
	public void setStartNSU(BigDecimal startNSU) {
		this.startNSU = startNSU;
	}
	public BigDecimal getNsuFaltante() {
		return nsuFaltante;
	}
	public void setNsuFaltante(BigDecimal nsuFaltante) {
		this.nsuFaltante = nsuFaltante;
	}
	public Empresa getEmpresa() {
		return empresa;
	}
	public String getTipoConsulta() {
		return tipoConsulta;
	}
	public int getTipoServico() {
		return tipoServico;
	}
	public String getChaveNFe() {
		return chaveNFe;
	}
	public void setChaveNFe(String chaveNFe) {
		this.chaveNFe = chaveNFe;
	}
	
	

}
