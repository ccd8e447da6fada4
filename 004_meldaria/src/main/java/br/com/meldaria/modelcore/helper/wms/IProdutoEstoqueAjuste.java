/*
 * Declares a mutable six-field key (codEmp, codLocal, codProd, codVol, controle, codParc) whose
 * contract includes equals and hashCode.
 */
package br.com.meldaria.modelcore.helper.wms;

import java.math.BigDecimal;

public abstract interface IProdutoEstoqueAjuste {
	public abstract int hashCode();

	public abstract boolean equals(Object obj);

	public abstract BigDecimal getCodEmp();

	/**
	 * Setters let the key change, and if hashCode covers these fields, changing one while the key
	 * is stored in a hash collection breaks lookup.
	 */
	public abstract void setCodEmp(BigDecimal codEmp);

	public abstract BigDecimal getCodLocal();

	public abstract void setCodLocal(BigDecimal codLocal);

	public abstract BigDecimal getCodProd();

	public abstract void setCodProd(BigDecimal codProd);

	public abstract String getCodVol();

	public abstract void setCodVol(String codVol);

	public abstract String getControle();

	public abstract void setControle(String controle);

	public abstract BigDecimal getCodParc();

	public abstract void setCodParc(BigDecimal codParc);
}
