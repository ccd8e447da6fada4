/*
 * Declares accessor pairs on EntityVO and DynamicVO, mostly String columns plus five BigDecimal
 * ones. One of these is CODIMP, which ImpostoFinanceiroVO and ImpostoNotaVO also declare.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface ImpostoVO extends EntityVO, DynamicVO {
   void setATIVO(String value);

   String getATIVO();

   void setCALCBASEMENSAL(String value);

   String getCALCBASEMENSAL();

   void setCODIMP(BigDecimal value);

   BigDecimal getCODIMP();

   void setNOMEIMP(String value);

   String getNOMEIMP();

   void setDESCRICAO(String value);

   String getDESCRICAO();

   void setREGRA(String value);

   String getREGRA();

   void setACUMBASEICMS(String value);

   String getACUMBASEICMS();

   void setACUMBASEIPI(String value);

   String getACUMBASEIPI();

   void setVLRMIN(BigDecimal value);

   BigDecimal getVLRMIN();

   void setVLRMAXINSS(BigDecimal value);

   BigDecimal getVLRMAXINSS();

   void setCODCTACTB1(BigDecimal value);

   BigDecimal getCODCTACTB1();

   void setCODCTACTB2(BigDecimal value);

   BigDecimal getCODCTACTB2();

   /**
    * USARPRECOCUSTO and USAPRECOCUSTO are two separate String pairs whose names differ by one
    * letter, so writing through one setter leaves the other column as it was. Use the exact name
    * you mean.
    */
   void setUSARPRECOCUSTO(String value);

   String getUSARPRECOCUSTO();

   void setUSAPRECOCUSTO(String value);

   String getUSAPRECOCUSTO();

   void setGRUPOVLRMIN(String value);

   String getGRUPOVLRMIN();

   void setBASEIMPFIN(String value);

   String getBASEIMPFIN();

   void setIMPBAIXAPARCIAL(String value);

   String getIMPBAIXAPARCIAL();
}
