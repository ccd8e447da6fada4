/*
 * Holds the amounts imported for one period of a row: the period label, its index, and general,
 * receita and despesa values as BigDecimal. All fields are boxed and start null, so an unset
 * amount is distinct from zero.
 */
package br.com.meldaria.modelcore.util.impoexpoplanilha;

import java.math.BigDecimal;

public class ValoresPeriodo {

	private String periodo;
	/**
	 * Nullable Integer. Paired with the label in periodo; ImportExportConfig.getIndexPeriodo gives
	 * -1 for a label not found.
	 */
	private Integer peridoIndex;
	private BigDecimal valor;
	private BigDecimal valorReceita;
	private BigDecimal valorDespesa;


	public String getPeriodo() {
		return periodo;
	}

	public void setPeriodo(String periodo) {
		this.periodo = periodo;
	}

	public Integer getPeridoIndex() {
		return peridoIndex;
	}

	public void setPeridoIndex(Integer peridoIndex) {
		this.peridoIndex = peridoIndex;
	}

	public BigDecimal getValor() {
		return valor;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}

	public BigDecimal getValorReceita() {
		return valorReceita;
	}

	public void setValorReceita(BigDecimal valorReceita) {
		this.valorReceita = valorReceita;
	}

	public BigDecimal getValorDespesa() {
		return valorDespesa;
	}

	public void setValorDespesa(BigDecimal valorDespesa) {
		this.valorDespesa = valorDespesa;
	}

}
