/*
 * Declares a read-only key of five stock fields, which IWmsHelper.ajustaEstoqueMgeWms takes as its
 * chave argument.
 */
package br.com.meldaria.modelcore.helper.wms;

import java.math.BigDecimal;

public abstract interface IChaveEstoqueMGE {
	/**
	 * Redeclaring equals and hashCode does not force implementers to override them, since every
	 * class inherits both from Object.
	 */
	public abstract boolean equals(Object object);

	public abstract int hashCode();

	public abstract BigDecimal getCodEmp();

	public abstract BigDecimal getCodProd();

	public abstract BigDecimal getCodLocal();

	public abstract String getControle();

	public abstract BigDecimal getCodParc();
}
