/*
 * Declares four String or BigDecimal accessor pairs on EntityVO, and its CODLANC matches
 * MovimentoBancarioVO's CODLANC in name and type.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface HistoricoBancarioVO extends EntityVO {
   BigDecimal getCODLANC();

   void setCODLANC(BigDecimal value);

   String getDESCRLANCBCO();

   void setDESCRLANCBCO(String value);

   BigDecimal getTIPLANC();

   void setTIPLANC(BigDecimal value);

   String getACEITADEV();

   void setACEITADEV(String value);
}
