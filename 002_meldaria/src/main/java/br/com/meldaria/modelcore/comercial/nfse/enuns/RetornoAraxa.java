/*
 * Maps the results OK and ERRO to the codes "V" and "F", read via getValue.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum RetornoAraxa {
	OK("V"),
	ERRO("F");

	RetornoAraxa(String value) {
		this.value = value;
	}
		
	private String value;

	public String getValue() {
		return value;
	}
	
}
