/*
 * Repeats the four lot states with codes 1 to 4 and adds codes 5 and 6; getValue returns a
 * constant's code, not its ordinal.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum SituacaoLotePublicaNew {
	NAO_RECEBIDO(1), NAO_PROCESSADO(2), PROCESSADO_COM_ERRO(3), PROCESSADO_COM_SUCESSO(4),
	NAO_PROCESSADO_ERRO_E000_FALTA_MEMORIA_SERVIDOR(5), EM_PROCESSAMENTO(6);

	private int value;

	private SituacaoLotePublicaNew(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
