/*
 * Declares mutable settings: a BigDecimal peso, two double tolerance percentages and two boolean
 * switches, each with a getter and a setter.
 */
package br.com.meldaria.modelcore.helper.wms;

import java.math.BigDecimal;

public abstract interface IProdutoPesoVariavel {
	public abstract boolean isRegistrarCorte();

	public abstract void setRegistrarCorte(boolean registrarCorte);

	public abstract BigDecimal getPeso();

	public abstract void setPeso(BigDecimal peso);

	/**
	 * The tolerances are double, so they cannot be null and carry binary rounding, unlike the
	 * BigDecimal peso.
	 */
	public abstract double getPercTolPesoMaior();

	public abstract void setPercTolPesoMaior(double percTolPesoMaior);

	public abstract double getPercTolPesoMenor();

	public abstract void setPercTolPesoMenor(double percTolPesoMenor);

	public abstract boolean isUsaContrPesoVar();

	public abstract void setUsaContrPesoVar(boolean usaContrPesoVar);
}
