/*
 * Lists where an object came from; each constant carries a fixed Portuguese label returned by
 * getDescricao.
 */
package br.com.meldaria.modelcore.model;

public enum OrigemObjetoEnum {

	LOCAL("Base local"), INSPETOR("Inspetor"), MANUAL("Manual");
	
	private String descricao;

	private OrigemObjetoEnum(String descricao) {
		this.descricao = descricao;
	}

	public String getDescricao() {
		return descricao;
	}
}
