/*
 * Top-level object of an Imendes tax reply. It holds one header, the list of product groups with
 * their tax data, and the list of products that got no tax data back.
 */
package br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.response;

import java.util.List;

/**
 * 
 * Integração de Impostos Imendes
 *
 */
public class ImendesResponse {
	
	private CabecalhoImendes Cabecalho;
	private List<GrupoImendes> Grupos;
	private List<SemRetornoImendes> SemRetorno; 
	
	public ImendesResponse() {
		super();
	}

	public CabecalhoImendes getCabecalho() {
		return Cabecalho;
	}

	public void setCabecalho(CabecalhoImendes cabecalho) {
		Cabecalho = cabecalho;
	}

	public List<GrupoImendes> getGrupos() {
		return Grupos;
	}

	public void setGrupos(List<GrupoImendes> grupos) {
		Grupos = grupos;
	}

	public List<SemRetornoImendes> getSemRetorno() {
		return SemRetorno;
	}

	public void setSemRetorno(List<SemRetornoImendes> semRetorno) {
		SemRetorno = semRetorno;
	}
}
