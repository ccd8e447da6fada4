/*
 * Maps a JSON object whose upper-case keys each hold a list of strings onto six list fields, using
 * Gson's SerializedName names. Getters and setters pass the lists through unchanged. A key absent
 * from the JSON leaves its field null rather than an empty list, so callers must check before
 * iterating.
 */
package br.com.meldaria.modelcore.homologacao.portal.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Exibido {

    /**
     * Expose only matters when the Gson instance is built to exclude fields without it; each field
     * here carries it.
     */
    @SerializedName("OBJETO")
    @Expose
    private List<String> objetos;
    
    @SerializedName("DASHBOARD")
    @Expose
    private List<String> dashboards;
    
    @SerializedName("RELATORIO")
    @Expose
    private List<String> relatorios;
    
    @SerializedName("EDI")
    @Expose
    private List<String> edis;
    
    /**
     * This key and the next contain a space, so the JSON key must match exactly, space included,
     * or Gson leaves the field null.
     */
    @SerializedName("TELA ADICIONAL")
    @Expose
    private List<String> telaAdicionais;
    
    @SerializedName("CAMPO ADICIONAL")
    @Expose
    private List<String> campoAdicionais;

		public List<String> getObjetos() {
			return objetos;
		}

		public void setObjetos(List<String> objetos) {
			this.objetos = objetos;
		}

		public List<String> getDashboards() {
			return dashboards;
		}

		public void setDashboards(List<String> dashboards) {
			this.dashboards = dashboards;
		}

		public List<String> getRelatorios() {
			return relatorios;
		}

		public void setRelatorios(List<String> relatorios) {
			this.relatorios = relatorios;
		}

		public List<String> getEdis() {
			return edis;
		}

		public void setEdis(List<String> edis) {
			this.edis = edis;
		}

		public List<String> getTelaAdicionais() {
			return telaAdicionais;
		}

		public void setTelaAdicionais(List<String> telaAdicionais) {
			this.telaAdicionais = telaAdicionais;
		}

		public List<String> getCampoAdicionais() {
			return campoAdicionais;
		}

		public void setCampoAdicionais(List<String> campoAdicionais) {
			this.campoAdicionais = campoAdicionais;
		}

}
