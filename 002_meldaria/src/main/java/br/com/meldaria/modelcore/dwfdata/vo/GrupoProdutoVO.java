/*
 * Declares paired getters and setters for one record's fields on top of EntityVO. Numbers use
 * BigDecimal and text and flags use String. There are no nested objects and no behaviour of its
 * own.
 */
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface GrupoProdutoVO extends EntityVO
{

    public void setCODGRUPOPROD(BigDecimal obj);

    public BigDecimal getCODGRUPOPROD();

    public void setDESCRGRUPOPROD(String obj);

    public String getDESCRGRUPOPROD();

    /**
     * CODGRUPAI has the same BigDecimal type as CODGRUPOPROD, and GRAU is a separate field beside
     * them. The interface checks nothing between these values, so any consistency among them is
     * left to callers and the implementation.
     */
    public void setCODGRUPAI(BigDecimal obj);

    public BigDecimal getCODGRUPAI();

    public void setANALITICO(String obj);

    public String getANALITICO();

    public void setGRAU(BigDecimal obj);

    public BigDecimal getGRAU();

    /**
     * Curve limits exist only for B and C, while the COMCURVA fields cover A, B and C. There is no
     * LIMCURVA_A accessor to call.
     */
    public void setLIMCURVA_B(BigDecimal obj);

    public BigDecimal getLIMCURVA_B();

    public void setLIMCURVA_C(BigDecimal obj);

    public BigDecimal getLIMCURVA_C();

    public void setCOMCURVA_A(BigDecimal obj);

    public BigDecimal getCOMCURVA_A();

    public void setCOMCURVA_B(BigDecimal obj);

    public BigDecimal getCOMCURVA_B();

    public void setCOMCURVA_C(BigDecimal obj);

    public BigDecimal getCOMCURVA_C();

    public void setPARTICMETA(BigDecimal obj);

    public BigDecimal getPARTICMETA();

    public void setMETAQTD(BigDecimal obj);

    public BigDecimal getMETAQTD();

    public void setPERCMETACONTRIB(BigDecimal obj);

    public BigDecimal getPERCMETACONTRIB();

    public void setAREAOCUPUNID(BigDecimal obj);

    public BigDecimal getAREAOCUPUNID();

    public void setQTDEXPOSICAO(BigDecimal obj);

    public BigDecimal getQTDEXPOSICAO();

    public void setVALEST(String obj);

    public String getVALEST();

    public void setGRUPOICMS(BigDecimal obj);

    public BigDecimal getGRUPOICMS();

    public void setATIVO(String obj);

    public String getATIVO();

    public void setCODNAT(BigDecimal obj);

    public BigDecimal getCODNAT();

    public void setCODPROJ(BigDecimal obj);

    public BigDecimal getCODPROJ();

    public void setCODCENCUS(BigDecimal obj);

    public BigDecimal getCODCENCUS();

    public void setSOLCOMPRA(String obj);

    public String getSOLCOMPRA();
}
