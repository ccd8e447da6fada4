/*
 * Declares two BigDecimal pairs on EntityVO: NUFIN, matching FinanceiroVO's accessor, and NUREL.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface RelacionamentoCobrancaVO extends EntityVO {
   BigDecimal getNUFIN();

   void setNUFIN(BigDecimal value);

   BigDecimal getNUREL();

   void setNUREL(BigDecimal value);
}
