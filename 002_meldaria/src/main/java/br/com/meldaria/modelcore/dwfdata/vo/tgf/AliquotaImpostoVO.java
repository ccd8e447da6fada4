/*
 * Declares a value object that is both an EntityVO and a DynamicVO. It exposes get/set pairs for
 * the String properties CALCULAR and TIPO and for BigDecimal values such as ALIQUOTA, REDBASE and
 * the IMP properties.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface AliquotaImpostoVO extends EntityVO, DynamicVO {
	void setALIQUOTA(BigDecimal aliquota);

	BigDecimal getALIQUOTA();

	void setCALCULAR(String calcular);

	String getCALCULAR();

	void setCODIGO(BigDecimal codigo);

	BigDecimal getCODIGO();

	void setCODIMP(BigDecimal codimp);

	BigDecimal getCODIMP();

	/**
	 * TIPIMP is a BigDecimal while TIPO is a String, so the two cannot be compared directly.
	 */
	void setTIPIMP(BigDecimal tipimp);

	BigDecimal getTIPIMP();

	void setTIPO(String tipo);

	String getTIPO();

	BigDecimal getREDBASE();
	void setREDBASE(BigDecimal redbase);

	BigDecimal getIMPNOTA();
	void setIMPNOTA(BigDecimal impnota);

	BigDecimal getIMPFINORIGEST();
	void setIMPFINORIGEST(BigDecimal impfinorigest);

	BigDecimal getIMPFINORIGFIN();
	void setIMPFINORIGFIN(BigDecimal impfinorigfin);
}
