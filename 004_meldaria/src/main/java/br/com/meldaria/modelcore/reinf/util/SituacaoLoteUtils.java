/*
 * Lists the batch states with the one-letter code each is stored under.
 */
package br.com.meldaria.modelcore.reinf.util;

public enum SituacaoLoteUtils {
	Pendente("P"), Iniciado("I"), Iniciado_Consulta("C"),

	Finalizado_com_Erro("E"), Finalizado_com_Sucesso("F"),

	Aguardando_Processamento("T"), Erro_Validacao("V"),

	Erro_Envio("R"),

	Erro_Tentativas_Excedidas("Q"), Iniciado_Comunicacao_Envio("Y"), Iniciado_Comunicacao_Consulta("Z"),

	Descartado("D");

	private String situacao;

	SituacaoLoteUtils(String sit) {
		this.situacao = sit;
	}

	public String getSituacao() {
		return situacao;
	}

	/**
	 * Scans values() in order and returns the state whose code equals sit. An unknown code returns
	 * null, and a null code throws NullPointerException.
	 */
	public static SituacaoLoteUtils buildFromDb(String sit) {
		SituacaoLoteUtils[] situacoes = SituacaoLoteUtils.values();
		for (SituacaoLoteUtils situacaoLote : situacoes) {
			if (sit.equals(situacaoLote.getSituacao())) {
				return situacaoLote;
			}
		}
		return null;
	}
}
