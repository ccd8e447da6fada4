package br.com.meldaria.modelcore.model.importadordados;

import java.util.List;

/**
 * Entidade de importação como descrita em Entidades.json: chave, nome e os nomes das suas
 * tabelas.
 */
public class EntidadeJSON {
	private String chave;
	private String nome;
	private List<String> tabela;

	public String getChave() {
		return chave;
	}

	public String getNome() {
		return nome;
	}

	public List<String> getTabela() {
		return tabela;
	}
}
