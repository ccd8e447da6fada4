/*
 * Lists five person kinds with codes 1 to 5; getValue returns the fixed integer code.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum TipoPessoa {
	PFNI(1), PESSOA_FISICA(2), JURIDICA_DO_MUNICIPIO(3), JURIDICA_DE_FORA(4), JURIDICA_DE_FORA_PAIS(5);
	
	private int value;
	
	private TipoPessoa(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
}
