/*
 * Ties each task message kind to a one-letter code, read through getMensagem.
 */
package br.com.meldaria.modelcore.util.enuns;

public enum MensagemTasks {

	SOLICITACAO("S"),
	LIBERACAO("L"),
	SUBSTITUICAO("U");
	
	private MensagemTasks(String mensagem){
		this.mensagem = mensagem;
	}

	private String mensagem;
	
	public String getMensagem() {
		return mensagem;
	}
	
}
