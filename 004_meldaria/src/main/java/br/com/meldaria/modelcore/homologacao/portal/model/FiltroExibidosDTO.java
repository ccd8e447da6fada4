/*
 * Reads a request body through Gson from the JSON keys params and exibidos: params holds a
 * Parametro of scalar values and exibidos holds an Exibido of string lists. Either is null when
 * its key is absent.
 */
package br.com.meldaria.modelcore.homologacao.portal.model;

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
