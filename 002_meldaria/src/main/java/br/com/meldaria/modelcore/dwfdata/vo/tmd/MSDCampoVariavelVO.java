/*
 * Declares BigDecimal getter and setter pairs for CODVAR and CODCAM, the same names MSDCampoVO
 * declares, plus two read-only EntityVO links.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface MSDCampoVariavelVO extends EntityVO
{

	public abstract BigDecimal getCODVAR();

	public abstract void setCODVAR(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODCAM();

	public abstract void setCODCAM(BigDecimal paramBigDecimal);

	public abstract EntityVO getMSDVariavel();

	public abstract EntityVO getMSDCampo();
}
