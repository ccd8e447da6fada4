/*
 * Declares getter and setter pairs for the BigDecimal properties CODCAM, CODVAR and TAMANHO and
 * the String properties NOMECAM, DESCCAM and TipoCam; it extends EntityVO only.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface MSDCampoVO extends EntityVO
{

	public abstract BigDecimal getCODCAM();

	public abstract void setCODCAM(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODVAR();

	public abstract void setCODVAR(BigDecimal paramBigDecimal);

	public abstract String getNOMECAM();

	public abstract void setNOMECAM(String paramString);

	public abstract String getDESCCAM();

	public abstract void setDESCCAM(String paramString);

	/**
	 * This pair alone uses mixed-case naming, getTipoCam and setTipoCam, so calls must use this
	 * exact spelling.
	 */
	public abstract String getTipoCam();

	public abstract void setTipoCam(String paramString);

	public abstract BigDecimal getTAMANHO();

	public abstract void setTAMANHO(BigDecimal paramBigDecimal);
}
