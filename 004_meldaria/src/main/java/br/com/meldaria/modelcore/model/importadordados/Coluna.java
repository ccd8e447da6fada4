package br.com.meldaria.modelcore.model.importadordados;

/**
 * Coluna de uma tabela de importação, como descrita em Tabelas.json: nome e descrição.
 */
public class Coluna {
	private String nome;
	private String descricao;

	public String getNome() {
		return nome;
	}

	public String getDescricao() {
		return descricao;
	}
}
