/*
 * A plain holder of five string fields with getters and setters and no logic. Each field starts at
 * "0", so a field that was never set reads as "0" rather than null.
 */
package br.com.meldaria.modelcore.homologacao.model;

public class UltimaSolucaoExibida {
	/**
	 * The "0" default is only an initial value. Each setter accepts null or any text without
	 * checking that it is numeric.
	 */
	private String maiorIdObjeto = "0";
	private String maiorIdDashboard = "0";
	private String maiorIdRelatorio = "0";
	private String maiorRelatorioFormatado = "0";
	private String maiorIdTelaAdicional = "0";

	public String getMaiorIdObjeto() {
		return maiorIdObjeto;
	}

	public void setMaiorIdObjeto(String maiorIdObjeto) {
		this.maiorIdObjeto = maiorIdObjeto;
	}

	public String getMaiorIdDashboard() {
		return maiorIdDashboard;
	}

	public void setMaiorIdDashboard(String maiorIdDashboard) {
		this.maiorIdDashboard = maiorIdDashboard;
	}

	public String getMaiorIdRelatorio() {
		return maiorIdRelatorio;
	}

	public void setMaiorIdRelatorio(String maiorIdRelatorio) {
		this.maiorIdRelatorio = maiorIdRelatorio;
	}

	public String getMaiorRelatorioFormatado() {
		return maiorRelatorioFormatado;
	}

	public void setMaiorRelatorioFormatado(String maiorRelatorioFormatado) {
		this.maiorRelatorioFormatado = maiorRelatorioFormatado;
	}

	public String getMaiorIdTelaAdicional() {
		return maiorIdTelaAdicional;
	}

	public void setMaiorIdTelaAdicional(String maiorIdTelaAdicional) {
		this.maiorIdTelaAdicional = maiorIdTelaAdicional;
	}
}
