package br.com.meldaria.modelcore.model.importadordados;

/**
 * Um acesso a um modelo de importação: o modelo (nome), o usuário ou grupo (descrição) e o tipo
 * ("Usuário" ou "Grupo de Usuário").
 */
public class Acesso {
	private String nome;
	private String descricao;
	private String tipo;

	public Acesso(String nome, String descricao, String tipo) {
		this.nome = nome;
		this.descricao = descricao;
		this.tipo = tipo;
	}
}
