// Stand-in for br.com.meldaria.snkpixclient.dto.Desconto (client of the banks' PIX services, not served by any registry).
package br.com.meldaria.snkpixclient.dto;

import java.math.BigDecimal;
import java.util.List;

public class Desconto {

	private BigDecimal modalidade;
	private String valorPerc;
	private List<DescontoDataFixa> descontoDataFixa;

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

	public List<DescontoDataFixa> getDescontoDataFixa() {
		return descontoDataFixa;
	}

	public void setDescontoDataFixa(List<DescontoDataFixa> descontoDataFixa) {
		this.descontoDataFixa = descontoDataFixa;
	}

}
