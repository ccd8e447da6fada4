/*
 * Declares getter and setter pairs for nine values: six BigDecimal numbers, one String and two
 * primitive ints, with nothing beyond storing and reading them.
 */
package br.com.meldaria.modelcore.helper.wms;

import java.math.BigDecimal;

public abstract interface IDadosSeparacao {
	/**
	 * nuNota and numNota are separate properties despite their near-identical names, so pick the
	 * accessor carefully.
	 */
	public abstract BigDecimal getNuNota();

	public abstract void setNuNota(BigDecimal nuNota);

	public abstract BigDecimal getNuSeparacao();

	public abstract void setNuSeparacao(BigDecimal nuSeparacao);

	public abstract BigDecimal getOrdemCarga();

	public abstract void setOrdemCarga(BigDecimal ordemCarga);

	public abstract BigDecimal getCodEmpOC();

	public abstract void setCodEmpOC(BigDecimal codEmpOC);

	public abstract BigDecimal getNumNota();

	public abstract void setNumNota(BigDecimal numNota);

	public abstract String getFlowrack();

	public abstract void setFlowrack(String flowrack);

	/**
	 * nroPalete and tipoSplit are primitive int, so unlike the BigDecimal values they have no null
	 * state.
	 */
	public abstract int getNroPalete();

	public abstract void setNroPalete(int nroPalete);

	public abstract int getTipoSplit();

	public abstract void setTipoSplit(int tipoSplit);

	public abstract BigDecimal getCodArSep();

	public abstract void setCodArSep(BigDecimal codArSep);
}
