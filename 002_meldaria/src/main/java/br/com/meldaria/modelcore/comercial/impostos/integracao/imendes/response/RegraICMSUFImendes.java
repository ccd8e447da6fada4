package br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.response;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * ICMS rule of one state: the UF and its CFOP with the tax characteristics.
 */
public class RegraICMSUFImendes {

	private String uF;

	private RegraICMSCFOPImendes CFOP;

	public RegraICMSUFImendes() {

	}

	@JsonProperty("uF")
	public String getuF() {
		return uF;
	}

	public void setuF(String uF) {
		this.uF = uF;
	}

	@JsonProperty("CFOP")
	public RegraICMSCFOPImendes getCFOP() {
		return CFOP;
	}

	public void setCFOP(RegraICMSCFOPImendes cFOP) {
		CFOP = cFOP;
	}
}
