// Stand-in for br.com.meldaria.snkpixclient.dto.Paginacao (client of the banks' PIX services, not served by any registry).
package br.com.meldaria.snkpixclient.dto;

public class Paginacao {

	private Integer paginaAtual;
	private Integer itensPorPagina;
	private Integer quantidadeDePaginas;
	private Integer quantidadeTotalDeItens;

	public Integer getPaginaAtual() {
		return paginaAtual;
	}

	public void setPaginaAtual(Integer paginaAtual) {
		this.paginaAtual = paginaAtual;
	}

	public Integer getItensPorPagina() {
		return itensPorPagina;
	}

	public void setItensPorPagina(Integer itensPorPagina) {
		this.itensPorPagina = itensPorPagina;
	}

	public Integer getQuantidadeDePaginas() {
		return quantidadeDePaginas;
	}

	public void setQuantidadeDePaginas(Integer quantidadeDePaginas) {
		this.quantidadeDePaginas = quantidadeDePaginas;
	}

	public Integer getQuantidadeTotalDeItens() {
		return quantidadeTotalDeItens;
	}

	public void setQuantidadeTotalDeItens(Integer quantidadeTotalDeItens) {
		this.quantidadeTotalDeItens = quantidadeTotalDeItens;
	}

}
