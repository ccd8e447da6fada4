// Stand-in for br.com.meldaria.snkpixclient.dto.Pagador (client of the banks' PIX services, not served by any registry).
package br.com.meldaria.snkpixclient.dto;

public class Pagador {

	private String nome;
	private String cpf;
	private String cnpj;

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

}
