/*
 * Declares accessors for an ItemNotaVO record and extends EntityVO and DynamicVO. The members omit
 * the public modifier, which interface methods carry implicitly, so they are as public as those in
 * ProdutoVO. Numeric properties are BigDecimal and text ones are String. getProduto is the one
 * accessor without a setter and returns a plain EntityVO, while CODPROD is a separate BigDecimal
 * with both accessors. The NUNOTA and SEQUENCIA pair that opens the list is also declared on
 * ImpostoNotaVO.
 */
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface ItemNotaVO extends EntityVO, DynamicVO {
    /**
     * NUNOTA is a BigDecimal, which keeps no leading zeros: one built from "007" prints as 7.
     * equals also treats 7 and 7.0 as different values.
     */
    void setNUNOTA(BigDecimal nUNOTA); 
    BigDecimal getNUNOTA(); 
    void setSEQUENCIA(BigDecimal sEQUENCIA); 
    BigDecimal getSEQUENCIA();
    void setQTDNEG(BigDecimal qTDNEG); 
    BigDecimal getQTDNEG();
    void setVLRUNIT(BigDecimal vLRUNIT); 
    BigDecimal getVLRUNIT();
    EntityVO getProduto();
    void setCODPROD(BigDecimal cODPROD); 
    BigDecimal getCODPROD();
    /**
     * From here to the end, each pair lists its getter before its setter, the reverse of the order
     * above. The order has no effect on callers or on implementations.
     */
    String getCODVOL();
    void setCODVOL(String cODVOL); 
    BigDecimal getVLRTOT();
    void setVLRTOT(BigDecimal vLRTOT);
    BigDecimal getVLRDESC();
    void setVLRDESC(BigDecimal vLRDESC);
    BigDecimal getPERCDESC();
    void setPERCDESC(BigDecimal pERCDESC);
    BigDecimal getVLRCUS();
    void setVLRCUS(BigDecimal vLRCUS);
    BigDecimal getCODEMP();
    void setCODEMP(BigDecimal cODEMP);
    BigDecimal getCODLOCALORIG();
    void setCODLOCALORIG(BigDecimal cODLOCALORIG);
    BigDecimal getCUSTO();
    void setCUSTO(BigDecimal cUSTO);
    String getCONTROLE();
    void setCONTROLE(String cONTROLE);
    BigDecimal getCODTRIB();
    void setCODTRIB(BigDecimal cODTRIB);
    BigDecimal getNUTAB();
    void setNUTAB(BigDecimal nUTAB);
    /**
     * ATUALESTOQUE is a BigDecimal, while ATUALESTTERC further down is a String, so a value cannot
     * move between them without conversion.
     */
    BigDecimal getATUALESTOQUE();
    void setATUALESTOQUE(BigDecimal aTUALESTOQUE);
    String getRESERVA();
    void setRESERVA(String rESERVA);
    String getSTATUSNOTA();
    void setSTATUSNOTA(String sTATUSNOTA);
    String getPENDENTE();
    void setPENDENTE(String pENDENTE);
    BigDecimal getBASESUBSTIT();
    void setBASESUBSTIT(BigDecimal bASESUBSTIT);
    BigDecimal getVLRSUBST();
    void setVLRSUBST(BigDecimal vLRSUBST);
    BigDecimal getVLRREPRED();
    void setVLRREPRED(BigDecimal vLRREPRED);
    BigDecimal getVLRDESCBONIF();
    void setVLRDESCBONIF(BigDecimal vLRDESCBONIF);
    BigDecimal getCODEXEC();
    void setCODEXEC(BigDecimal cODEXEC);
    BigDecimal getCODVEND();
    void setCODVEND(BigDecimal cODVEND);
    String getUSOPROD();
    void setUSOPROD(String uSOPROD);
    BigDecimal getCODOBSPADRAO();
    void setCODOBSPADRAO(BigDecimal cODOBSPADRAO);
    /**
     * Rates and bases here are BigDecimal, and multiplying them adds their scales: 100.00 times
     * 0.18 gives 18.0000, with scale 4. Round with setScale before storing if a fixed scale is
     * expected.
     */
    BigDecimal getALIQIPI();
    void setALIQIPI(BigDecimal aLIQIPI);
    BigDecimal getBASEIPI();
    void setBASEIPI(BigDecimal bASEIPI);
    BigDecimal getVLRIPI();
    void setVLRIPI(BigDecimal vLRIPI);
    BigDecimal getALIQICMS();
    void setALIQICMS(BigDecimal aLIQICMS);
    BigDecimal getBASEICMS();
    void setBASEICMS(BigDecimal bASEICMS);
    BigDecimal getVLRICMS();
    void setVLRICMS(BigDecimal vLRICMS);
    BigDecimal getALIQICMSRED();
    void setALIQICMSRED(BigDecimal aLIQICMSRED);
    BigDecimal getBASESUBSTSEMRED();
    void setBASESUBSTSEMRED(BigDecimal bASESUBSTSEMRED);
    BigDecimal getCODCFO();
    void setCODCFO(BigDecimal cODCFO);
    String getTERCEIROS();
    void setTERCEIROS(String tERCEIROS);
    String getOBSERVACAO();
    void setOBSERVACAO(String oBSERVACAO);
    String getATUALESTTERC();
    void setATUALESTTERC(String aTUALESTTERC);
    BigDecimal getCSTIPI();
    void setCSTIPI(BigDecimal cSTIPI);
    BigDecimal getBASICMMOD();
    void setBASICMMOD(BigDecimal bASICMMOD);
    BigDecimal getBASICMSTMOD();
    void setBASICMSTMOD(BigDecimal bASICMSTMOD);
    BigDecimal getCODUSU();
    void setCODUSU(BigDecimal cODUSU);
    BigDecimal getCSOSN();
    void setCSOSN(BigDecimal cSOSN);
    String getCODANTECIPST();
    void setCODANTECIPST(String cODANTECIPST);
    BigDecimal getCODENQIPI();
    void setCODENQIPI(BigDecimal cODENQIPI);
    
    
}
