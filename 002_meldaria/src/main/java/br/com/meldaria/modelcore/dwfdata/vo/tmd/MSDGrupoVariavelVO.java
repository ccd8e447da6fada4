/*
 * Declares BigDecimal accessors for CODGRUPO and CODVAR with each setter listed before its getter;
 * declaration order has no effect in Java.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface MSDGrupoVariavelVO extends EntityVO
{

	public abstract void setCODGRUPO(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODGRUPO();

	public abstract void setCODVAR(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODVAR();
}
