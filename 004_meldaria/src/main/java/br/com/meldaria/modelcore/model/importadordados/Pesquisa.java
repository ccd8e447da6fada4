package br.com.meldaria.modelcore.model.importadordados;

/**
 * Um item da lista de modelos de importação mostrada na tela: nome, tipo (Tabela ou Entidade),
 * detalhe, nome do modelo (.zip) e se é um modelo padrão ("Sim"/"Não"). A tela devolve o
 * mesmo objeto ao baixar o modelo.
 */
public class Pesquisa {
	private String nome;
	private String tipo;
	private String detalhe;
	private String template;
	private String padrao;

	public Pesquisa(String nome, String tipo, String detalhe, String template, String padrao) {
		this.nome = nome;
		this.tipo = tipo;
		this.detalhe = detalhe;
		this.template = template;
		this.padrao = padrao;
	}

	public String getNome() {
		return nome;
	}
}
