/*
 * Declares the accessor contract for one record type. Each value is reached through a get method
 * and, for most, a matching set method with the same value type, so an implementing class must
 * supply every one of them. The interface adds no behaviour of its own. It extends both EntityVO
 * and DynamicVO, so any implementation must satisfy those contracts as well. Numeric values travel
 * as BigDecimal, DHALTER as a java.sql.Timestamp, and the rest as String.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * @see br.com.meldaria.jape.vo.EntityVO
 */
public interface TipoOperacaoVO extends EntityVO, DynamicVO {

    /**
     * The interface fixes only the value types of each get/set pair. Validation, copying and null
     * handling are left to the implementing class, so a getter returns whatever that class chose
     * to store.
     */
    public void setBASENUMERACAO(String value);

    public String getBASENUMERACAO();

    /**
     * CODMODNF and CODMODDOC are BigDecimal, so compare them with compareTo. BigDecimal.equals
     * also checks scale, so 55 and 55.0 give 0 under compareTo but false under equals.
     */
    public void setCODMODNF(BigDecimal value);

    public BigDecimal getCODMODNF();

    public void setCODMODDOC(BigDecimal value);

    public BigDecimal getCODMODDOC();

    public void setCODTIPOPER(BigDecimal value);

    public BigDecimal getCODTIPOPER();

    public void setDESCROPER(String value);

    public String getDESCROPER();

    /**
     * DHALTER is a java.sql.Timestamp, which keeps nanoseconds. Timestamp.equals returns false for
     * a plain java.util.Date even at the same instant, so compare instants through getTime or
     * compareTo between Timestamps.
     */
    public void setDHALTER(Timestamp value);

    public Timestamp getDHALTER();

    /**
     * Compare TIPMOV and the other String-typed values with equals rather than ==, since two equal
     * strings need not be the same object. Write the literal first, as in literal.equals(value),
     * so a null return gives false instead of a NullPointerException.
     */
    public void setTIPMOV(String value);

    public String getTIPMOV();

    public void setTIPONUMERACAO(String value);

    public String getTIPONUMERACAO();

    public void setVALIDADATA(String value);

    public String getVALIDADATA();

    public void setUSARPRECOCUSTO(String value);

    public String getUSARPRECOCUSTO();

    public void setSOMARIPI(String value);

    public String getSOMARIPI();


    public String getICMSPROPSEG();

    public void setICMSPROPSEG(String value);

    public String getICMSPROPJURO();

    public void setICMSPROPJURO(String value);

    public String getSOMASUBST();

    public void setSOMASUBST(String value);

    public String getIPIINCICMS();

    public void setIPIINCICMS(String value);

    public String getEMITENOTA();

    public void setEMITENOTA(String value);

    /**
     * ATUALFIN and ATUALESTMP are BigDecimal, while the nearby TIPATUALFIN and ATUALEST are
     * String, so values of one group cannot be passed to setters of the other without conversion.
     */
    public BigDecimal getATUALFIN();

    public void setATUALFIN(BigDecimal value);

    public void setCUPOMFISCAL(String value);

    public String getCUPOMFISCAL();

    public void setEXIGETRANSP(String value);

    public String getEXIGETRANSP();

    public void setNUMSOMAUT(String value);

    public String getNUMSOMAUT();

    public void setTIPATUALFIN(String value);

    public String getTIPATUALFIN();

    public void setATUALEST(String value);

    public String getATUALEST();

    public BigDecimal getATUALESTMP();

    public void setATUALESTMP(BigDecimal value);

    public void setADIARATUALEST(String value);

    public String getADIARATUALEST();

    public void setTRAVAFIMIMP(String value);

    public String getTRAVAFIMIMP();


    public void setEXIGELIB(String value);

    public String getEXIGELIB();

    public void setCLASSIFICMS(String value);

    public String getCLASSIFICMS();

    public String getVALIDAATRASO();

    public void setVALIDAATRASO(String value);

    public String getATUALLIVFIS();

    public void setATUALLIVFIS(String value);

    public String getCALCICMS();

    public void setCALCICMS(String value);

    public void setTEMIPI(String value);

    public String getTEMIPI();


    /**
     * TEMISS has only a getter here, unlike TEMIPI and TEMICMS. Code typed against this interface
     * can read it but has no method to assign it.
     */
    public String getTEMISS();


    public void setTEMICMS(String value);


    public String getTEMICMS();

    public void setTIPIVASUBST(String value);

    public String getTIPIVASUBST();

    public void setICMSPROPEMBALAGEM(String value);

    public String getICMSPROPEMBALAGEM();

    public void setIPIPROPEMBALAGEM(String value);

    public String getIPIPROPEMBALAGEM();

    public void setIPIPROPFRETE(String value);

    public String getIPIPROPFRETE();

    public void setIPIPROPSEG(String value);

    public String getIPIPROPSEG();

    public void setSTPROPEMBALAGEM(String value);

    public String getSTPROPEMBALAGEM();

    public void setSTPROPFRETE(String value);

    public String getSTPROPFRETE();

    public void setICMSPROPFRETE(String value);

    public String getICMSPROPFRETE();

    public void setSTPROPFRETEEXT(String value);

    public String getSTPROPFRETEEXT();

    public void setBASEICMSFRETECALCST(String value);

    public String getBASEICMSFRETECALCST();

    public void setSTPROPSEG(String value);

    public String getSTPROPSEG();

    public void setIPIPROPDESTAQUE(String value);

    public String getIPIPROPDESTAQUE();

    public void setICMSPROPDESTAQUE(String value);

    public String getICMSPROPDESTAQUE();

    public void setSTPROPDESTAQUE(String value);

    public String getSTPROPDESTAQUE();

    public void setIPIPROPJURO(String value);

    public String getIPIPROPJURO();

    public void setSTPROPJURO(String value);

    public String getSTPROPJURO();

    public void setTEMFUNRURAL(String value);

    public String getTEMFUNRURAL();

    public void setTEMIRF(String value);

    public String getTEMIRF();

    public void setPRECIFICA(String value);

    public String getPRECIFICA();

    /**
     * CODTIPOPERDESTINO has the same BigDecimal type as CODTIPOPER, but the interface declares
     * nothing that ties the two values together. Each is set on its own.
     */
    public void setCODTIPOPERDESTINO(BigDecimal value);

    public BigDecimal getCODTIPOPERDESTINO();

    /**
     * CSTIPIENT and CSTIPISAI, like CODENQIPIENT and CODENQIPISAI further down, are separate
     * BigDecimal values. The interface offers no method that sets a pair together, so each one
     * must be assigned through its own setter.
     */
    public void setCSTIPIENT(BigDecimal value);

    public BigDecimal getCSTIPIENT();

    public void setCSTIPISAI(BigDecimal value);

    public BigDecimal getCSTIPISAI();

    /**
     * COMPLEMENTO and CODCFPS are exposed for reading only, since this interface declares no
     * setter for either of them.
     */
    public String getCOMPLEMENTO();

    public BigDecimal getCODCFPS();

    public void setPISPROPEMBALAGEM(String value);

    public String getPISPROPEMBALAGEM();

    public void setCOFINSPROPEMBALAGEM(String value);

    public String getCOFINSPROPEMBALAGEM();

    public void setPISPROPFRETE(String value);

    public String getPISPROPFRETE();

    public void setCOFINSPROPFRETE(String value);

    public String getCOFINSPROPFRETE();

    public void setPISPROPSEG(String value);

    public String getPISPROPSEG();

    public void setCOFINSPROPSEG(String value);

    public String getCOFINSPROPSEG();

    public void setAPLICTABIRFINSS(String value);

    public String getAPLICTABIRFINSS();

    public void setUSASERVTABIRFINSS(String value);

    public String getUSASERVTABIRFINSS();

    public BigDecimal getCODENQIPIENT();

    public void setCODENQIPIENT(BigDecimal value);

    public BigDecimal getCODENQIPISAI();

    public void setCODENQIPISAI(BigDecimal value);
}
