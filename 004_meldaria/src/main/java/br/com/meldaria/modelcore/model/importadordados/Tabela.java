package br.com.meldaria.modelcore.model.importadordados;

import java.util.List;

/**
 * Tabela que pode ser importada, como descrita em Tabelas.json: nome, descrição, arquivo CSV e
 * colunas, se é de cadastro e se é de movimentação ("S"/"N"); dynamicName é o nome da tabela
 * dinâmica que a recebe, quando há.
 */
public class Tabela {
	private String nome;
	private String descricao;
	private String csv;
	private List<Coluna> coluna;
	private String cadastro;
	private String movimentacao;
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

	public String getCadastro() {
		return cadastro;
	}

	public String getMovimentacao() {
		return movimentacao;
	}

	public String getDynamicName() {
		return dynamicName;
	}

	public void setDynamicName(String dynamicName) {
		this.dynamicName = dynamicName;
	}
}
