// Stand-in for br.com.meldaria.snkpixclient.dto.InfoAdicional (client of the banks' PIX services, not served by any registry).
package br.com.meldaria.snkpixclient.dto;

public class InfoAdicional {

	private String nome;
	private String valor;

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}

}
