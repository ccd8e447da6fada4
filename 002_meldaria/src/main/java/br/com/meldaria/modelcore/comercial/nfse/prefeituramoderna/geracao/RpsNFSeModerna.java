/*
 * Identifies the RPS behind a generated note by number, series, type and issue date. DataEmissao
 * is a plain String, so no date format or parsing is imposed and the text is returned exactly as
 * set.
 */
package br.com.meldaria.modelcore.comercial.nfse.prefeituramoderna.geracao;

public class RpsNFSeModerna {

	private Integer Numero;
	private String Serie;
	private Integer Tipo;
	private String DataEmissao;

	public Integer getNumero() {
		return Numero;
	}

	public void setNumero(Integer numero) {
		Numero = numero;
	}

	public String getSerie() {
		return Serie;
	}

	public void setSerie(String serie) {
		Serie = serie;
	}

	public Integer getTipo() {
		return Tipo;
	}

	public void setTipo(Integer tipo) {
		Tipo = tipo;
	}

	public String getDataEmissao() {
		return DataEmissao;
	}

	public void setDataEmissao(String dataEmissao) {
		DataEmissao = dataEmissao;
	}
	
}
