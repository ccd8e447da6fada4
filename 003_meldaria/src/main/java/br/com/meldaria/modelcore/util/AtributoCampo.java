package br.com.meldaria.modelcore.util;

/**
 * Um atributo de interface de um campo (por exemplo "readOnly", "UIGroupName", "labelParam"):
 * o nome da propriedade no dicion&aacute;rio de dados e o seu valor.
 */
public class AtributoCampo {
	String nome;
	String valor;

	public AtributoCampo() {
	}

	public String getNome() {
		return this.nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getValor() {
		return this.valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}
}
