/*
 * Declares accessors for BigDecimal codes and counters, Timestamp properties, String properties
 * and two char[] bodies, CONDICAO and MENSAGEM. It has no linked-record getters and extends
 * EntityVO only.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface MSDMensagemVO extends EntityVO
{

	public abstract BigDecimal getCODMSG();

	public abstract void setCODMSG(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODCON();

	public abstract void setCODCON(BigDecimal paramBigDecimal);

	/**
	 * char[] values are mutable arrays; build a String with new String(array) when an immutable
	 * copy is needed.
	 */
	public abstract char[] getCONDICAO();

	public abstract void setCONDICAO(char[] paramArrayOfChar);

	public abstract char[] getMENSAGEM();

	public abstract void setMENSAGEM(char[] paramArrayOfChar);

	public abstract Timestamp getDTALTER();

	public abstract void setDTALTER(Timestamp paramTimestamp);

	public abstract String getINDICACAO();

	public abstract void setINDICACAO(String paramString);

	public abstract BigDecimal getINTMIN();

	public abstract void setINTMIN(BigDecimal paramBigDecimal);

	public abstract BigDecimal getTENTATIVAS();

	public abstract void setTENTATIVAS(BigDecimal paramBigDecimal);

	public abstract String getATIVA();

	public abstract void setATIVA(String paramString);

	/**
	 * PROXRESOL and ULTRESOL are separate Timestamp pairs, and PROXRESOL is also the only property
	 * of MSDProximaResolucaoVO and MSDProximaResolucaoMensagensVO.
	 */
	public abstract Timestamp getPROXRESOL();

	public abstract void setPROXRESOL(Timestamp paramTimestamp);

	public abstract Timestamp getULTRESOL();

	public abstract void setULTRESOL(Timestamp paramTimestamp);

	public abstract String getCFGDTRESOL();

	public abstract void setCFGDTRESOL(String paramString);

	public abstract String getTIPOCONTEUDO();

	public abstract void setTIPOCONTEUDO();

	public abstract String getASSUNTO();

	public abstract void setASSUNTO(String paramString);

	/**
	 * CODSMTP has the same name and BigDecimal type on MSDFilaMensagemVO.
	 */
	public abstract BigDecimal getCODSMTP();

	public abstract void setCODSMTP(BigDecimal paramBigDecimal);
}
