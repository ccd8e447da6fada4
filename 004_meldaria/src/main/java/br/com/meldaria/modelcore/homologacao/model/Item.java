package br.com.meldaria.modelcore.homologacao.model;

/**
 * Um valor de uma linha de resultado de rotina do inspetor: tipo e valor.
 */
public class Item {
	private String tipo;
	private String valor;

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}
}
