/*
 * Declares getter and setter pairs for a BigDecimal CODTIPEQUIP, three String properties and five
 * BigDecimal properties with MIN/MAX names. It extends EntityVO and DynamicVO.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface TipoEquipamentoVO extends EntityVO, DynamicVO
{

	public abstract BigDecimal getCODTIPEQUIP();

	public abstract void setCODTIPEQUIP(BigDecimal paramBigDecimal);

	public abstract String getDESCRICAO();

	public abstract void setDESCRICAO(String paramString);

	public abstract String getATIVO();

	public abstract void setATIVO(String paramString);

	/**
	 * Each MIN/MAX property is set independently. BigDecimal.equals also compares scale, so new
	 * BigDecimal("1.0") and new BigDecimal("1") are unequal, while compareTo returns 0 for them.
	 */
	public abstract BigDecimal getPESOMIN();

	public abstract void setPESOMIN(BigDecimal paramBigDecimal);

	public abstract BigDecimal getPESOMAX();

	public abstract void setPESOMAX(BigDecimal paramBigDecimal);

	public abstract BigDecimal getM3MAX();

	public abstract void setM3MAX(BigDecimal paramBigDecimal);

	public abstract BigDecimal getNIVELMAX();

	public abstract void setNIVELMAX(BigDecimal paramBigDecimal);

	public abstract BigDecimal getNIVELMIN();

	public abstract void setNIVELMIN(BigDecimal paramBigDecimal);

	public abstract String getTIPO();

	public abstract void setTIPO(String paramString);
}
