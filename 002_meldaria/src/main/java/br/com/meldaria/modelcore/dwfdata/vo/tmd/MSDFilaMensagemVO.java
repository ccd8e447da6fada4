/*
 * Declares accessors for BigDecimal codes and counters, one Timestamp, several String properties
 * and a char[] MENSAGEM, plus two read-only EntityVO links. Accessors are not all paired: CELULAR
 * is declared with a getter alone, so it cannot be set through this interface.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface MSDFilaMensagemVO extends EntityVO
{

	public abstract BigDecimal getCODFILA();

	public abstract void setCODFILA(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODMSG();

	public abstract void setCODMSG(BigDecimal paramBigDecimal);

	public abstract Timestamp getDTENTRADA();

	public abstract void setDTENTRADA(Timestamp paramTimestamp);

	public abstract String getSTATUS();

	public abstract void setSTATUS(String paramString);

	public abstract BigDecimal getCODCON();

	public abstract void setCODCON(BigDecimal paramBigDecimal);

	/**
	 * TENTENVIO and MAXTENTENVIO are both BigDecimal, so compare them with compareTo; equals also
	 * weighs scale, which makes 3 and 3.0 unequal.
	 */
	public abstract BigDecimal getTENTENVIO();

	public abstract void setTENTENVIO(BigDecimal paramBigDecimal);

	public abstract EntityVO getMSDDestinatario();

	public abstract EntityVO getMSDMensagem();

	/**
	 * MENSAGEM is a char[], and new String(char[]) throws NullPointerException on a null array, so
	 * check for null before converting.
	 */
	public abstract char[] getMENSAGEM();

	public abstract void setMENSAGEM(char[] paramArrayOfChar);

	public abstract String getTIPOENVIO();

	public abstract void setTIPOENVIO(String paramString);

	public abstract BigDecimal getMAXTENTENVIO();

	public abstract void setMAXTENTENVIO(BigDecimal paramBigDecimal);

	public abstract String getASSUNTO();

	public abstract void setASSUNTO(String paramString);

	public abstract String getMIMETYPE();

	public abstract void setMIMETYPE(String paramString);

	public abstract void setEMAIL(String paramString);

	public abstract String getEMAIL();

	public abstract String getCELULAR();

	public abstract BigDecimal getNUANEXO();

	public abstract void setNUANEXO(BigDecimal paramBigDecimal);

	/**
	 * REENVIAR is a String; compare it with equals, not ==.
	 */
	public abstract String getREENVIAR();

	public abstract void setREENVIAR(String paramString);

	public abstract String getTIPODOC();

	public abstract void setTIPODOC(String paramString);

	public abstract BigDecimal getCODUSU();

	public abstract void setCODUSU(BigDecimal paramBigDecimal);

	public abstract void setMSGERRO(String paramString);

	public abstract String getMSGERRO();

	public abstract BigDecimal getCODSMTP();

	public abstract void setCODSMTP(BigDecimal paramBigDecimal);
}
