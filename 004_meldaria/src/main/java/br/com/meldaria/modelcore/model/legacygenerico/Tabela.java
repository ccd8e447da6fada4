package br.com.meldaria.modelcore.model.legacygenerico;

import java.util.List;

/**
 * Tabela que pode ser importada, como descrita em Tabelas.json: nome, descrição, arquivo CSV e
 * colunas; dynamicName é o nome da tabela dinâmica que a recebe, quando há.
 */
public class Tabela {
	private String nome;
	private String descricao;
	private String csv;
	private List<Coluna> coluna;
	private String dynamicName;

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getCsv() {
		return csv;
	}

	public List<Coluna> getColuna() {
		return coluna;
	}

	public String getDynamicName() {
		return dynamicName;
	}

	public void setDynamicName(String dynamicName) {
		this.dynamicName = dynamicName;
	}
}
