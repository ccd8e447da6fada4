/*
 * Maps each updatable user attribute to a two-letter code and a path suffix, both fixed per
 * constant and read through the getters.
 */
package br.com.meldaria.modelcore.labs.loginunico;

public enum TipoAtualizacaoEnum {
	EMAIL("EM", "/email"), CPF("CP", "/cpf"), NOMEUSU("NU", "/nome"), INTERNO("IN", "/interno"), FOTO("FT",
			"/foto"), NOMECOMPLETO("NC","/nomecompleto");

	private String tipo;
	private String url;

	TipoAtualizacaoEnum(String tipo, String url) {
		this.tipo = tipo;
		this.url = url;
	}

	public String getTipo() {
		return tipo;
	}

	public String getUrl() {
		return url;
	}
}
