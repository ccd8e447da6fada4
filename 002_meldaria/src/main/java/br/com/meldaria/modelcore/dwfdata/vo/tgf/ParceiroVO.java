/*
 * Declares CODPARC and NOMEPARC pairs on EntityVO. CODPARC matches the BigDecimal accessor in
 * FinanceiroVO and RateioRecDespVO.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface ParceiroVO extends EntityVO {
   BigDecimal getCODPARC();

   void setCODPARC(BigDecimal value);

   String getNOMEPARC();

   void setNOMEPARC(String value);
}
