package br.com.meldaria.modelcore.comvoce.dto;

import java.util.Date;

/**
 * Evento do calendário da empresa: código, nome, data, hora e descrição.
 */
public class ComVoceEventoDTO {
	private int codEvento;
	private String nome;
	private Date data;
	private String hora;
	private String descricao;

	public void setCodEvento(int codEvento) {
		this.codEvento = codEvento;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public void setData(Date data) {
		this.data = data;
	}

	public void setHora(String hora) {
		this.hora = hora;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
}
