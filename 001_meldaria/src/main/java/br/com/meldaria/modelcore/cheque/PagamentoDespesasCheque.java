/*
 * Cheque event for paying expenses, type P, recording a transfer number, a bank code and the
 * receitas and despesas values involved.
 */
package br.com.meldaria.modelcore.cheque;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class PagamentoDespesasCheque extends EventoCheque {

	private BigDecimal numTransf;
	private BigDecimal nuBco;
	/**
	 * Both collections start empty and keep insertion order and duplicates. The single and bulk
	 * add methods append, and the getters hand out the live lists, so callers can change them
	 * directly.
	 */
	private Collection<BigDecimal> receitas = new ArrayList<>();
	private Collection<BigDecimal> despesas = new ArrayList<>();

	public BigDecimal getNumTransf() {
		return numTransf;
	}

	public void setNumTransf(BigDecimal numTransf) {
		this.numTransf = numTransf;
	}

	public BigDecimal getNuBco() {
		return nuBco;
	}

	public void setNuBco(BigDecimal nuBco) {
		this.nuBco = nuBco;
	}

	public Collection<BigDecimal> getReceitas() {
		return receitas;
	}

	public void addReceita(BigDecimal receita) {
		this.receitas.add(receita);
	}

	public void addAllReceitas(Collection<BigDecimal> receitas) {
		this.receitas.addAll(receitas);
	}

	public Collection<BigDecimal> getDespesas() {
		return despesas;
	}

	public void addDespesa(BigDecimal despesa) {
		this.despesas.add(despesa);
	}

	public void addAllDespesa(Collection<BigDecimal> despesas) {
		this.despesas.addAll(despesas);
	}

	@Override
	public String getTipo() {
		return TipoEventoCheque.PAGAMENTO_DESPESAS.getValue();
	}
}
