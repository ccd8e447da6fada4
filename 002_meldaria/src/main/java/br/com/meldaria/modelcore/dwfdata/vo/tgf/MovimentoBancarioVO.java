/*
 * Declares accessor pairs on EntityVO that carry NUBCO, which FinanceiroVO also declares as
 * BigDecimal, and CODLANC, matching HistoricoBancarioVO. getHistoricoBancario exposes a related
 * EntityVO without a setter.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface MovimentoBancarioVO extends EntityVO {
   BigDecimal getNUBCO();

   void setNUBCO(BigDecimal value);

   BigDecimal getCODLANC();

   void setCODLANC(BigDecimal value);

   Timestamp getDTLANC();

   void setDTLANC(Timestamp value);

   BigDecimal getCODTIPOPER();

   void setCODTIPOPER(BigDecimal value);

   String getHISTORICO();

   void setHISTORICO(String value);

   String getCONCILIADO();

   void setCONCILIADO(String value);

   BigDecimal getCODCTABCOINT();

   void setCODCTABCOINT(BigDecimal value);

   BigDecimal getNUMDOC();

   void setNUMDOC(BigDecimal value);

   /**
    * Nothing in this contract ties VLRLANC to VLRMOEDA, so a caller that changes one must decide
    * about the other itself.
    */
   BigDecimal getVLRLANC();

   void setVLRLANC(BigDecimal value);

   String getORIGMOV();

   void setORIGMOV(String value);

   BigDecimal getRECDESP();

   void setRECDESP(BigDecimal value);

   BigDecimal getCODUSU();

   void setCODUSU(BigDecimal value);

   Timestamp getDHCONCILIACAO();

   void setDHCONCILIACAO(Timestamp value);

   Timestamp getDTALTER();

   void setDTALTER(Timestamp value);

   EntityVO getHistoricoBancario();

   Timestamp getDHTIPOPER();

   void setDHTIPOPER(Timestamp value);

   /**
    * PREDATA is a Timestamp like DTLANC, so the Timestamp-versus-Date equality caution applies to
    * both.
    */
   Timestamp getPREDATA();

   void setPREDATA(Timestamp value);

   BigDecimal getVLRMOEDA();

   void setVLRMOEDA(BigDecimal value);
}
