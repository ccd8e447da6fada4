// Replacement for br.com.meldaria.nfe.command.EmpresaInfo (the maker's NF-e library, not served by any registry).
package br.com.meldaria.nfe.command;

import br.com.meldaria.nfe.OpcaoEnvio;

/**
 * The company a web-service address is looked up for.
 */
public class EmpresaInfo {

	private final String cnpj;
	private final String uf;
	private final String ambiente;
	private final OpcaoEnvio opcaoEnvio;
	private final String versao;
	private final String modelo;

	public EmpresaInfo(String cnpj, String uf, String ambiente, OpcaoEnvio opcaoEnvio, String versao, String modelo) {
		this.cnpj = cnpj;
		this.uf = uf;
		this.ambiente = ambiente;
		this.opcaoEnvio = opcaoEnvio;
		this.versao = versao;
		this.modelo = modelo;
	}

	public String getCnpj() {
		return cnpj;
	}

	public String getUf() {
		return uf;
	}

	public String getAmbiente() {
		return ambiente;
	}

	public OpcaoEnvio getOpcaoEnvio() {
		return opcaoEnvio;
	}

	public String getVersao() {
		return versao;
	}

	public String getModelo() {
		return modelo;
	}
}
