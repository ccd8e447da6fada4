/*
 * Declares getter and setter pairs for the BigDecimal properties CODGRUPO, CODVAR and ORDEM, a
 * String DESCRGRUPO and a Timestamp DTALTER; it extends EntityVO only.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface MSDGrupoVO extends EntityVO
{

	public abstract BigDecimal getCODGRUPO();

	public abstract void setCODGRUPO(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODVAR();

	public abstract void setCODVAR(BigDecimal paramBigDecimal);

	public abstract String getDESCRGRUPO();

	public abstract void setDESCRGRUPO(String paramString);

	/**
	 * ORDEM is a BigDecimal, so sorting by it should use compareTo, which ignores scale.
	 */
	public abstract BigDecimal getORDEM();

	public abstract void setORDEM(BigDecimal paramBigDecimal);

	public abstract Timestamp getDTALTER();

	public abstract void setDTALTER(Timestamp paramTimestamp);
}
