/*
 * Lists four lot processing states, each with a fixed integer code from 1 to 4 that getValue
 * returns.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum SituacaoLote {
	NAO_RECEBIDO(1), NAO_PROCESSADO(2), PROCESSADO_COM_ERRO(3), PROCESSADO_COM_SUCESSO(4);

	private int value;

	private SituacaoLote(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
