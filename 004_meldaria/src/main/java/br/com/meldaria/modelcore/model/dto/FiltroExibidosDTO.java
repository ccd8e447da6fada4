/*
 * Wraps filter parameters and the displayed items for Gson. @SerializedName maps the fields to the
 * JSON keys params and exibidos, and @Expose keeps them when Gson excludes fields that lack that
 * annotation.
 */
package br.com.meldaria.modelcore.model.dto;

import br.com.meldaria.modelcore.homologacao.portal.model.Exibido;
import br.com.meldaria.modelcore.model.Parametro;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FiltroExibidosDTO {
		
	@SerializedName("params")
	@Expose
	private Parametro params = null;
	
	@SerializedName("exibidos")
	@Expose
	private Exibido exibidos;
	
		
	
	public Parametro getParams() {
		return params;
	}

	public Exibido getExibidos() {
		return exibidos;
	}

	public void setExibidos(Exibido exibidos) {
		this.exibidos = exibidos;
	}

	public void setParams(Parametro params) {
		this.params = params;
	}

	

}
