/*
 * Holds two lookup keys, a note number and an RPS number, as boxed Integers that stay null until
 * set. Nothing here requires either one to be filled.
 */
package br.com.meldaria.modelcore.comercial.nfse.prefeituramoderna.consulta;

public class ConsultaNFSeModerna {
	
	private Integer NumeroNfse;
	private Integer NumeroRps;

	public Integer getNumeroNfse() {
		return NumeroNfse;
	}

	public void setNumeroNfse(Integer numeroNfse) {
		NumeroNfse = numeroNfse;
	}

	public Integer getNumeroRps() {
		return NumeroRps;
	}

	public void setNumeroRps(Integer numeroRps) {
		NumeroRps = numeroRps;
	}

}
