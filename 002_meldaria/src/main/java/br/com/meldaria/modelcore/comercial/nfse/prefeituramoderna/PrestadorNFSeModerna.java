/*
 * Holds the provider's municipal registration as a single mutable string that is null until set;
 * the cancellation and generation objects both nest it.
 */
package br.com.meldaria.modelcore.comercial.nfse.prefeituramoderna;

public class PrestadorNFSeModerna {

	private String InscricaoMunicipal;

	public String getInscricaoMunicipal() {
		return InscricaoMunicipal;
	}

	public void setInscricaoMunicipal(String inscricaoMunicipal) {
		InscricaoMunicipal = inscricaoMunicipal;
	}
	
}
