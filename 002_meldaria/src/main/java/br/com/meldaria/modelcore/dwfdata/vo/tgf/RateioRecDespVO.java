/*
 * Declares accessor pairs on EntityVO and DynamicVO that reuse FinanceiroVO's names and types for
 * CODNAT, CODCENCUS, CODPROJ, CODPARC, ORIGEM and NUFIN.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface RateioRecDespVO extends EntityVO, DynamicVO {
   BigDecimal getCODNAT();

   void setCODNAT(BigDecimal value);

   BigDecimal getCODCENCUS();

   void setCODCENCUS(BigDecimal value);

   BigDecimal getCODPROJ();

   void setCODPROJ(BigDecimal value);

   /**
    * PERCRATEIO declares no range or total, so any limit on its values is left to callers.
    */
   BigDecimal getPERCRATEIO();

   void setPERCRATEIO(BigDecimal value);

   BigDecimal getCODSITE();

   void setCODSITE(BigDecimal value);

   BigDecimal getCODPARC();

   void setCODPARC(BigDecimal value);

   String getORIGEM();

   void setORIGEM(String value);

   String getDIGITADO();

   void setDIGITADO(String value);

   BigDecimal getNUFIN();

   void setNUFIN(BigDecimal value);
}
