package br.com.meldaria.modelcore.gateway.sincronizador.dto;

import java.util.Date;

/**
 * Carimbo (contagem de uso) enviado ao sincronizador: aplicação (appkey), data, quantidade e tipo.
 */
public class CarimboDto {
	private String aplicacao;
	private Date dataCarimbo;
	private int quantidade;
	private String tipo;

	public void setAplicacao(String aplicacao) {
		this.aplicacao = aplicacao;
	}

	public void setDataCarimbo(Date dataCarimbo) {
		this.dataCarimbo = dataCarimbo;
	}

	public void setQuantidade(int quantidade) {
		this.quantidade = quantidade;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
}
