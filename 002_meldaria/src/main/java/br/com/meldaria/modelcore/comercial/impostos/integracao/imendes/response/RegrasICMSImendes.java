/*
 * Wraps the list of per-UF ICMS rules for a product group; the annotation on getUFs fixes its JSON
 * key as UFs.
 */
package br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RegrasICMSImendes {
	
	List<RegraICMSUFImendes> UFs;
	
	public RegrasICMSImendes() {
		
	}

	@JsonProperty("UFs")
	public List<RegraICMSUFImendes> getUFs() {
		return UFs;
	}

	public void setUFs(List<RegraICMSUFImendes> uFs) {
		UFs = uFs;
	}
	
	

}
