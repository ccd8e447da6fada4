// Stand-in for br.com.meldaria.snkpixclient.dto.PaginaCobranca (client of the banks' PIX services, not served by any registry).
package br.com.meldaria.snkpixclient.dto;

import java.util.List;

public class PaginaCobranca {

	private ParametrosPagina parametros;
	private List<Cobranca> cobs;

	public ParametrosPagina getParametros() {
		return parametros;
	}

	public void setParametros(ParametrosPagina parametros) {
		this.parametros = parametros;
	}

	public List<Cobranca> getCobs() {
		return cobs;
	}

	public void setCobs(List<Cobranca> cobs) {
		this.cobs = cobs;
	}

}
