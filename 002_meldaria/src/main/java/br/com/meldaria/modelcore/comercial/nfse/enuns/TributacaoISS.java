/*
 * ISS taxation kinds with non-sequential codes 0, 6, 7 and 1, so read getValue, never ordinal().
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum TributacaoISS {
	TRIBUTADO(0), ISENTO(6), NAO_TRIBUTADO(7), TRIBUTADO_RETIDO(1);

	private int value;

	private TributacaoISS(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
