/*
 * Pairs a CFOP code with its list of tax characteristic entries. The @JsonProperty on getcFOP
 * makes the JSON key CFOP, while the list is reached through getCaracTrib and setCaracTrib.
 */
package br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RegraICMSCFOPImendes {
	
	private String cFOP;
	
	private List<RegraICMSCaractTribImendes> CaracTrib;
	
	public RegraICMSCFOPImendes() {
		
	}

	@JsonProperty("CFOP")
	public String getcFOP() {
		return cFOP;
	}

	public void setcFOP(String cFOP) {
		this.cFOP = cFOP;
	}

	public List<RegraICMSCaractTribImendes> getCaracTrib() {
		return CaracTrib;
	}

	public void setCaracTrib(List<RegraICMSCaractTribImendes> caracTrib) {
		CaracTrib = caracTrib;
	}
}
