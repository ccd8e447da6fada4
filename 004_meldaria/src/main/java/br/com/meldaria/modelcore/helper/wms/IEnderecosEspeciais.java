/*
 * Declares six BigDecimal address codes with getters and setters, and
 * IWmsHelper.getEnderecosEspeciais returns this type for a given codEmp.
 */
package br.com.meldaria.modelcore.helper.wms;

import java.math.BigDecimal;

public abstract interface IEnderecosEspeciais {
	public abstract BigDecimal getCodEndAvaria();

	public abstract BigDecimal getCodEndDivergencia();

	public abstract BigDecimal getCodEndPerda();

	public abstract BigDecimal getCodEndSobra();

	public abstract BigDecimal getCodEndArmIndef();

	public abstract void setCodEndAvaria(BigDecimal codEndAvaria);

	public abstract void setCodEndDivergencia(BigDecimal codEndDivergencia);

	public abstract void setCodEndPerda(BigDecimal codEndPerda);

	public abstract void setCodEndSobra(BigDecimal codEndSobra);

	public abstract void setCodEndArmIndef(BigDecimal codEndArmIndef);

	/**
	 * codEndGarantia is declared after the other five but follows the same getter and setter
	 * pattern, and as a BigDecimal it can be null if never set.
	 */
	public abstract BigDecimal getCodEndGarantia();

	public abstract void setCodEndGarantia(BigDecimal codEndGarantia);
}
