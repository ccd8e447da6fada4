/*
 * Pairs two nullable Double amounts, total and orcamento; nothing here computes or compares them.
 */
package br.com.meldaria.modelcore.homologacao.portal.model;

public class OrcamentoDTO {

	private Double total;
	
	private Double orcamento;

	public Double getTotal() {
		return total;
	}

	public void setTotal(Double total) {
		this.total = total;
	}

	public Double getOrcamento() {
		return orcamento;
	}

	public void setOrcamento(Double orcamento) {
		this.orcamento = orcamento;
	}
}
