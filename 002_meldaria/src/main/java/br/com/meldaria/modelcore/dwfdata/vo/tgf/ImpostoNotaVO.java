/*
 * Declares accessor pairs on EntityVO alone. NUNOTA and SEQUENCIA share name and BigDecimal type
 * with FinanceiroVO, and CODIMP with ImpostoVO. It also repeats ImpostoFinanceiroVO's BASE, VALOR,
 * ALIQUOTA, TIPIMP and DIGITADO accessors.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface ImpostoNotaVO extends EntityVO {
   void setNUNOTA(BigDecimal value);

   BigDecimal getNUNOTA();

   void setSEQUENCIA(BigDecimal value);

   BigDecimal getSEQUENCIA();

   void setCODIMP(BigDecimal value);

   BigDecimal getCODIMP();

   void setCODCID(BigDecimal value);

   BigDecimal getCODCID();

   void setBASE(BigDecimal value);

   BigDecimal getBASE();

   void setVALOR(BigDecimal value);

   BigDecimal getVALOR();

   void setALIQUOTA(BigDecimal value);

   BigDecimal getALIQUOTA();

   void setTIPIMP(BigDecimal value);

   BigDecimal getTIPIMP();

   void setDIGITADO(String value);

   String getDIGITADO();

   void setTIPOINSSESPECIAL(String value);

   String getTIPOINSSESPECIAL();

   void setPERCINSSESPECIAL(BigDecimal value);

   BigDecimal getPERCINSSESPECIAL();

   void setVLRINSSESPECIAL(BigDecimal value);

   BigDecimal getVLRINSSESPECIAL();

   /**
    * This is a read-only EntityVO link, as in ImpostoFinanceiroVO, with no setter to replace it.
    */
   EntityVO getImposto();
}
