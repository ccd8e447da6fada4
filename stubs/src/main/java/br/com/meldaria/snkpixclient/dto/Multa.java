// Stand-in for br.com.meldaria.snkpixclient.dto.Multa (client of the banks' PIX services, not served by any registry).
package br.com.meldaria.snkpixclient.dto;

import java.math.BigDecimal;

public class Multa {

	private BigDecimal modalidade;
	private String valorPerc;

	public BigDecimal getModalidade() {
		return modalidade;
	}

	public void setModalidade(BigDecimal modalidade) {
		this.modalidade = modalidade;
	}

	public String getValorPerc() {
		return valorPerc;
	}

	public void setValorPerc(String valorPerc) {
		this.valorPerc = valorPerc;
	}

}
