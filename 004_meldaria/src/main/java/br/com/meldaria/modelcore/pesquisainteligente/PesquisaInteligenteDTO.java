package br.com.meldaria.modelcore.pesquisainteligente;

/**
 * Resultado da configuração de uma unidade de dados na pesquisa inteligente: a instância e a
 * mensagem.
 */
public class PesquisaInteligenteDTO {
	private String instancia;
	private String msg;

	public PesquisaInteligenteDTO(String instancia, String msg) {
		this.instancia = instancia;
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
