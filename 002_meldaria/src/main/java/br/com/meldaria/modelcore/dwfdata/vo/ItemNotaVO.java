/*
 * Declares a typed view of one record as get and set pairs, extending both EntityVO and DynamicVO.
 * Numbers use BigDecimal, text and flags use String, and getProduto returns one nested object.
 * Several field names, such as NUNOTA, CODEMP, STATUSNOTA and PENDENTE, also appear in
 * CabecalhoNotaVO with the same Java type, but nothing here ties an item's values to a
 * CabecalhoNotaVO instance. No method has a body, so calculations and defaults belong to the
 * implementing class.
 */
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface ItemNotaVO extends EntityVO, DynamicVO
{

    /**
     * NUNOTA and SEQUENCIA have separate setters. The interface checks neither that both are set
     * nor that a pair of values is unique.
     */
    public void setNUNOTA(BigDecimal obj);

    public BigDecimal getNUNOTA();

    public void setSEQUENCIA(BigDecimal obj);

    public BigDecimal getSEQUENCIA();

    public void setQTDNEG(BigDecimal obj);

    public BigDecimal getQTDNEG();

    public void setVLRUNIT(BigDecimal obj);

    public BigDecimal getVLRUNIT();

    /**
     * getProduto has no setter and returns EntityVO, while CODPROD is set and read directly.
     * Setting CODPROD gives no promise that getProduto reflects the new value.
     */
    public EntityVO getProduto();

    public void setCODPROD(BigDecimal obj);

    public BigDecimal getCODPROD();

    public String getCODVOL();

    public void setCODVOL(String obj);

    /**
     * VLRTOT, VLRUNIT, QTDNEG, VLRDESC and PERCDESC are independent fields, and nothing declared
     * here derives VLRTOT from the others. Callers that change quantity or price must set the
     * total themselves unless the implementation recomputes it.
     */
    public BigDecimal getVLRTOT();

    public void setVLRTOT(BigDecimal obj);

    public BigDecimal getVLRDESC();

    public void setVLRDESC(BigDecimal obj);

    public BigDecimal getPERCDESC();

    public void setPERCDESC(BigDecimal obj);

    public BigDecimal getVLRCUS();

    public void setVLRCUS(BigDecimal obj);

    public BigDecimal getCODEMP();

    public void setCODEMP(BigDecimal obj);

    public BigDecimal getCODLOCALORIG();

    public void setCODLOCALORIG(BigDecimal obj);

    public BigDecimal getCUSTO();

    public void setCUSTO(BigDecimal obj);

    public String getCONTROLE();

    public void setCONTROLE(String obj);

    public BigDecimal getCODTRIB();

    public void setCODTRIB(BigDecimal obj);

    public BigDecimal getNUTAB();

    public void setNUTAB(BigDecimal obj);

    /**
     * ATUALESTOQUE is a BigDecimal, while RESERVA and ATUALESTTERC are Strings. These are set with
     * different types even though their names look alike.
     */
    public BigDecimal getATUALESTOQUE();

    public void setATUALESTOQUE(BigDecimal obj);

    public String getRESERVA();

    public void setRESERVA(String obj);

    public String getSTATUSNOTA();

    public void setSTATUSNOTA(String obj);

    public String getPENDENTE();

    public void setPENDENTE(String obj);

    public BigDecimal getBASESUBSTIT();

    public void setBASESUBSTIT(BigDecimal obj);

    public BigDecimal getVLRSUBST();

    public void setVLRSUBST(BigDecimal obj);

    public BigDecimal getVLRREPRED();

    public void setVLRREPRED(BigDecimal obj);

    public BigDecimal getVLRDESCBONIF();

    public void setVLRDESCBONIF(BigDecimal obj);

    public BigDecimal getCODEXEC();

    public void setCODEXEC(BigDecimal obj);

    public BigDecimal getCODVEND();

    public void setCODVEND(BigDecimal obj);

    public String getUSOPROD();

    public void setUSOPROD(String obj);

    public BigDecimal getCODOBSPADRAO();

    public void setCODOBSPADRAO(BigDecimal obj);

    public BigDecimal getALIQIPI();

    public void setALIQIPI(BigDecimal obj);

    public BigDecimal getBASEIPI();

    public void setBASEIPI(BigDecimal obj);

    public BigDecimal getVLRIPI();

    public void setVLRIPI(BigDecimal obj);

    public BigDecimal getALIQICMS();

    public void setALIQICMS(BigDecimal obj);

    public BigDecimal getBASEICMS();

    public void setBASEICMS(BigDecimal obj);

    public BigDecimal getVLRICMS();

    public void setVLRICMS(BigDecimal obj);

    public BigDecimal getALIQICMSRED();

    public void setALIQICMSRED(BigDecimal obj);

    public BigDecimal getBASESUBSTSEMRED();

    public void setBASESUBSTSEMRED(BigDecimal obj);

    public BigDecimal getCODCFO();

    public void setCODCFO(BigDecimal obj);

    public String getTERCEIROS();

    public void setTERCEIROS(String obj);

    public String getOBSERVACAO();

    public void setOBSERVACAO(String obj);

    public String getATUALESTTERC();

    public void setATUALESTTERC(String obj);

    /**
     * CSTIPI and CSOSN are numeric here, so any leading zeros in a textual form of these values
     * are not kept by the BigDecimal.
     */
    public BigDecimal getCSTIPI();

    public void setCSTIPI(BigDecimal obj);

    public BigDecimal getBASICMMOD();

    public void setBASICMMOD(BigDecimal obj);

    public BigDecimal getBASICMSTMOD();

    public void setBASICMSTMOD(BigDecimal obj);

    public BigDecimal getCODUSU();

    public void setCODUSU(BigDecimal obj);

    public BigDecimal getCSOSN();

    public void setCSOSN(BigDecimal obj);

    public String getCODANTECIPST();

    public void setCODANTECIPST(String obj);

    public BigDecimal getCODENQIPI();

    public void setCODENQIPI(BigDecimal obj);

    public BigDecimal getPERCREDVLRIPI();

    public void setPERCREDVLRIPI(BigDecimal obj);

    public BigDecimal getCODIPI();

    public void setCODIPI(BigDecimal obj);

}
