/*
 * Declares a minimal EntityVO value object with get/set pairs for two BigDecimal properties,
 * CODCTABCOINT and CODEMP.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface ContaBancariaVO extends EntityVO {
	BigDecimal getCODCTABCOINT();
	void setCODCTABCOINT(BigDecimal codctabcoint);

	BigDecimal getCODEMP();
	void setCODEMP(BigDecimal codemp);
}
