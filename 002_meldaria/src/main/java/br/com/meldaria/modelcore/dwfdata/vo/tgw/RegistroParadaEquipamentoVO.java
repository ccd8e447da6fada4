/*
 * Declares getter and setter pairs for two BigDecimal codes, two Timestamps and a String, plus a
 * read-only EntityVO link; it extends EntityVO only.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface RegistroParadaEquipamentoVO extends EntityVO
{

	public abstract BigDecimal getCODEQUIP();

	public abstract void setCODEQUIP(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODMOTPAR();

	public abstract void setCODMOTPAR(BigDecimal paramBigDecimal);

	/**
	 * DHINICIO and DHFIM are set independently, and no ordering between them is enforced here.
	 */
	public abstract Timestamp getDHINICIO();

	public abstract void setDHINICIO(Timestamp paramTimestamp);

	public abstract Timestamp getDHFIM();

	public abstract void setDHFIM(Timestamp paramTimestamp);

	public abstract String getOBSERVACAO();

	public abstract void setOBSERVACAO(String paramString);

	public abstract EntityVO getRegistroParadaEquipamento();
}
