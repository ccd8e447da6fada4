package br.com.meldaria.modelcore.homologacao.model;

import br.com.meldaria.modelcore.homologacao.InspetorModel;

/**
 * Campo adicional calculado enviado ao portal de homologação: a expressão de cálculo e o
 * hashcode da sua definição.
 */
public class CampoAdicionalCalculado extends InspetorModel {
	private String nuCampo;
	private String nome;
	private String tabela;
	private String expressao;
	private String hashcode;

	public String getNuCampo() {
		return nuCampo;
	}

	public void setNuCampo(String nuCampo) {
		this.nuCampo = nuCampo;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public void setTabela(String tabela) {
		this.tabela = tabela;
	}

	public String getExpressao() {
		return expressao;
	}

	public void setExpressao(String expressao) {
		this.expressao = expressao;
	}

	public String getHashcode() {
		return hashcode;
	}

	public void setHashcode(String hashcode) {
		this.hashcode = hashcode;
	}
}
