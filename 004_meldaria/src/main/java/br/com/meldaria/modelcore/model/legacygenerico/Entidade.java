package br.com.meldaria.modelcore.model.legacygenerico;

import java.util.List;

/**
 * Entidade de importação: chave, nome e as tabelas que a compõem, na ordem de importação.
 */
public class Entidade {
	private String chave;
	private String nome;
	private List<Tabela> tabela;

	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public List<Tabela> getTabela() {
		return tabela;
	}

	public void setTabela(List<Tabela> tabela) {
		this.tabela = tabela;
	}
}
