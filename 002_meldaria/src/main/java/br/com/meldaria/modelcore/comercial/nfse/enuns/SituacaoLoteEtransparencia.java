/*
 * Lists five lot processing states with codes 1 to 5; getValue returns the code, which is one more
 * than ordinal().
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum SituacaoLoteEtransparencia {
	AGUARDANDO_PROCESSAMENTO(1), EM_PROCESSAMENTO(2), REJEITADO(3), REJEITADO_PARCIALMENTE(4), PROCESSADO(5);

	private int value;

	private SituacaoLoteEtransparencia(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
