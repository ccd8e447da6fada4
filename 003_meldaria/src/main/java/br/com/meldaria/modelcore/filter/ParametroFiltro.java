/*
 * Immutable pair of an expression string and a type string, both given only through the
 * constructor.
 */
package br.com.meldaria.modelcore.filter;

import java.io.Serializable;

public class ParametroFiltro implements Serializable {

	private String expressao;
	private String tipo;
	
	public ParametroFiltro(String expressao, String tipo) {
		this.expressao = expressao;
		this.tipo = tipo;
	}
	
	public String getExpressao() {
		return expressao;
	}
	
	public String getTipo() {
		return tipo;
	}
}
