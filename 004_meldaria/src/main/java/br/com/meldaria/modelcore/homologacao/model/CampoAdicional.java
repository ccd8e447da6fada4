/*
 * Holds one additional field's definition as plain strings, including size and precision, filled
 * through setters; nothing in this class derives, converts or checks any of these values.
 */
package br.com.meldaria.modelcore.homologacao.model;

import br.com.meldaria.modelcore.homologacao.InspetorModel;

/**
 * Campo adicional (TDDCAM) enviado ao portal de homologação, com o hashcode da sua definição.
 */
public class CampoAdicional extends InspetorModel {
	/**
	 * Field identifier, kept as text like every other member; this field and hashcode are the only
	 * ones with getters here.
	 */
	private String nucampo;
	private String nome;
	private String tabela;
	private String tipo;
	private String tamanho;
	private String precisao;
	/**
	 * Stored text set by the caller; it is not computed here and is unrelated to Object.hashCode,
	 * which this class does not override.
	 */
	private String hashcode;

	public String getNucampo() {
		return nucampo;
	}

	public void setNucampo(String nucampo) {
		this.nucampo = nucampo;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public void setTabela(String tabela) {
		this.tabela = tabela;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public void setTamanho(String tamanho) {
		this.tamanho = tamanho;
	}

	public void setPrecisao(String precisao) {
		this.precisao = precisao;
	}

	public String getHashcode() {
		return hashcode;
	}

	public void setHashcode(String hashcode) {
		this.hashcode = hashcode;
	}
}
