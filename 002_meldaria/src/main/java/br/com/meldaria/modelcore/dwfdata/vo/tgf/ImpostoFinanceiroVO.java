/*
 * Declares accessor pairs on EntityVO and DynamicVO, whose NUFIN and CODIMP match the same-named
 * BigDecimal accessors of FinanceiroVO and ImpostoVO.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface ImpostoFinanceiroVO extends EntityVO, DynamicVO {
   void setALIQUOTA(BigDecimal value);

   BigDecimal getALIQUOTA();

   void setBASE(BigDecimal value);

   BigDecimal getBASE();

   void setCODIMP(BigDecimal value);

   BigDecimal getCODIMP();

   void setDIGITADO(String value);

   String getDIGITADO();

   void setNUFIN(BigDecimal value);

   BigDecimal getNUFIN();

   void setTIPIMP(BigDecimal value);

   BigDecimal getTIPIMP();

   void setVALOR(BigDecimal value);

   BigDecimal getVALOR();

   /**
    * getImposto has no setter and returns plain EntityVO, so callers must cast before reading
    * narrower fields.
    */
   EntityVO getImposto();
}
