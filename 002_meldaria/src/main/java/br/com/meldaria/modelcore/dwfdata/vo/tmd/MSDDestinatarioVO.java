/*
 * Declares getter and setter pairs for BigDecimal codes and String properties, with no
 * linked-record getters; it extends EntityVO only.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface MSDDestinatarioVO extends EntityVO
{

	/**
	 * CODCON has the same BigDecimal type in every other MSD interface in this package that
	 * declares it.
	 */
	public abstract BigDecimal getCODCON();

	public abstract void setCODCON(BigDecimal paramBigDecimal);

	public abstract String getNOMECON();

	public abstract void setNOMECON(String paramString);

	public abstract String getSENHA();

	public abstract void setSENHA(String paramString);

	public abstract String getCELULAR();

	public abstract void setCELULAR(String paramString);

	/**
	 * EMAIL and CELULAR also appear, as Strings, on MSDFilaMensagemVO.
	 */
	public abstract String getEMAIL();

	public abstract void setEMAIL(String paramString);

	public abstract BigDecimal getCODPARC();

	public abstract void setCODPARC(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODCONT();

	public abstract void setCODCONT(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODFUNC();

	public abstract void setCODFUNC(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODUSU();

	public abstract void setCODUSU(BigDecimal paramBigDecimal);
}
