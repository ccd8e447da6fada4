// Stand-in for br.com.meldaria.snkpixclient.dto.ParametrosPagina (client of the banks' PIX services, not served by any registry).
package br.com.meldaria.snkpixclient.dto;

public class ParametrosPagina {

	private Paginacao paginacao;

	public Paginacao getPaginacao() {
		return paginacao;
	}

	public void setPaginacao(Paginacao paginacao) {
		this.paginacao = paginacao;
	}

}
