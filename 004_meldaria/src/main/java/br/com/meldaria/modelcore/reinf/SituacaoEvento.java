/*
 * Maps each event situation to the one-letter code stored in the database. buildFromDb scans
 * values() in declaration order and returns the first constant whose code equals the given string,
 * or null if none matches. A null argument throws NullPointerException.
 */
package br.com.meldaria.modelcore.reinf;

public enum SituacaoEvento {
	
	
	Pendente("P"),
	
	Iniciado("I"),
	
	Finalizado_com_Erro("E"),
	
	Finalizado_com_Sucesso("F"),
	
	Aguardando_Processamento("T"),
	
	Erro_Validacao("V"),
	
	Erro_Validacao_Lote("L"),
	
	Erro_Envio_Lote("R"),
	
	Erro_Em_Evento_Prioritario("X"),
	
	Erro_Tentativas_Excedidas("Q"), 
	
	Iniciado_Comunicacao_Envio("Y"),
	
	Iniciado_Comunicacao_Consulta("Z");
	
	
	
	
	private String situacao;
	
	private SituacaoEvento(String sit) {
		this.situacao = sit;
	}
	
	public String getSituacao() {
		return situacao;
	}
	
	public static SituacaoEvento buildFromDb(String sit) {
		SituacaoEvento[] situacoes = SituacaoEvento.values();
		
		for (SituacaoEvento situacaoEvento : situacoes) {
			if (sit.equals(situacaoEvento.getSituacao())) {
				return situacaoEvento;
			}
		}
		
		return null;
	}
	
	

}
