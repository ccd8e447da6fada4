/*
 * Serializable holder that pairs a display field's CampoVO with the name and description of its
 * instance; all three values are set once in the constructor and afterwards are only read.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.data.vo.CampoVO;

import java.io.Serializable;

@SuppressWarnings("serial")
public class CampoApresentacaoInfo implements Serializable {

	private CampoVO campoApres;
	private String descInstancia;
	private String nomeInstancia;

	public CampoApresentacaoInfo(String nomeInstancia, String descInstancia, CampoVO campoApres) {
		this.nomeInstancia = nomeInstancia;
		this.descInstancia = descInstancia;
		this.campoApres = campoApres;
	}

	public CampoVO getCampoApres() {
		return campoApres;
	}

	public String getDescInstancia() {
		return descInstancia;
	}

	public String getNomeInstancia() {
		return nomeInstancia;
	}
}
