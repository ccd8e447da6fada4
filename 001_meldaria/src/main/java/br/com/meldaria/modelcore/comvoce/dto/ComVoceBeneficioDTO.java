package br.com.meldaria.modelcore.comvoce.dto;

/**
 * Benefício oferecido pela empresa: código, título, tipo e descrição.
 */
public class ComVoceBeneficioDTO {
	private int codBen;
	private String titulo;
	private String tipo;
	private String descricao;

	public void setCodBen(int codBen) {
		this.codBen = codBen;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
}
