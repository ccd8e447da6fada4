/*
 * Declares getter and setter pairs for the BigDecimal properties CODCON, CODMSG and INTMIN and a
 * Timestamp ULTENVIO.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface MSDDestinatarioMensagemVO extends EntityVO
{

	public abstract BigDecimal getCODCON();

	public abstract void setCODCON(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODMSG();

	public abstract void setCODMSG(BigDecimal paramBigDecimal);

	/**
	 * java.sql.Timestamp keeps nanoseconds, and Timestamp.equals returns false for a plain
	 * java.util.Date even at the same instant.
	 */
	public abstract Timestamp getULTENVIO();

	public abstract void setULTENVIO(Timestamp paramTimestamp);

	public abstract BigDecimal getINTMIN();

	public abstract void setINTMIN(BigDecimal paramBigDecimal);
}
