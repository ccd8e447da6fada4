// Stand-in for br.com.meldaria.snkpixclient.dto.ParametrosDeConsultaDTO (client of the banks' PIX services, not served by any registry).
package br.com.meldaria.snkpixclient.dto;

public class ParametrosDeConsultaDTO {

	private String inicio;
	private String fim;
	private String chave;
	private String status;
	private int paginacaoPaginaAtual;
	private int paginacaoItensPorPagina;

	public String getInicio() {
		return inicio;
	}

	public void setInicio(String inicio) {
		this.inicio = inicio;
	}

	public String getFim() {
		return fim;
	}

	public void setFim(String fim) {
		this.fim = fim;
	}

	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getPaginacaoPaginaAtual() {
		return paginacaoPaginaAtual;
	}

	public void setPaginacaoPaginaAtual(int paginacaoPaginaAtual) {
		this.paginacaoPaginaAtual = paginacaoPaginaAtual;
	}

	public int getPaginacaoItensPorPagina() {
		return paginacaoItensPorPagina;
	}

	public void setPaginacaoItensPorPagina(int paginacaoItensPorPagina) {
		this.paginacaoItensPorPagina = paginacaoItensPorPagina;
	}

}
