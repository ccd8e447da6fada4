/*
 * Declares setter-then-getter pairs on EntityVO, all BigDecimal, including NUNOTA, which
 * FinanceiroVO and ImpostoNotaVO also declare with that type.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface FinanciamentoVO extends EntityVO {
   void setNUNOTA(BigDecimal value);

   BigDecimal getNUNOTA();

   void setQTDPARCELAS(BigDecimal value);

   BigDecimal getQTDPARCELAS();

   void setCARENCIA(BigDecimal value);

   BigDecimal getCARENCIA();

   void setTAXAJUR(BigDecimal value);

   BigDecimal getTAXAJUR();

   void setVLRTAC(BigDecimal value);

   BigDecimal getVLRTAC();

   void setVLRSEG(BigDecimal value);

   BigDecimal getVLRSEG();

   void setVLRBOL(BigDecimal value);

   BigDecimal getVLRBOL();

   void setVLRFINANCIADO(BigDecimal value);

   BigDecimal getVLRFINANCIADO();

   /**
    * COEFICIENTE and TAXAJUR are plain BigDecimal, so whoever computes them chooses the scale.
    */
   void setCOEFICIENTE(BigDecimal value);

   BigDecimal getCOEFICIENTE();

   void setCODTCF(BigDecimal value);

   BigDecimal getCODTCF();

   void setVLRENTRADA(BigDecimal value);

   BigDecimal getVLRENTRADA();
}
