/*
 * Declares typed accessors for one record on EntityVO and DynamicVO: numeric columns as
 * BigDecimal, date-times as java.sql.Timestamp, text and flags as String, and three untyped
 * Collection lists. Callers read a column with its getter and write it with the matching setter,
 * and the declarations impose no call order. Names such as NUFIN, NUNOTA, SEQUENCIA, NUBCO,
 * CODPARC and NURENEG reappear with the same type in other interfaces of this package, so a value
 * can be passed between them without conversion.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public interface FinanceiroVO extends EntityVO, DynamicVO {
   /**
    * BigDecimal is used for identifiers as well as values, so compare two with compareTo, because
    * equals also weighs scale: new BigDecimal("10").equals(new BigDecimal("10.0")) is false, while
    * compareTo returns 0.
    */
   BigDecimal getNUFIN();

   void setNUFIN(BigDecimal value);

   BigDecimal getCODEMP();

   void setCODEMP(BigDecimal value);

   BigDecimal getNUMNOTA();

   void setNUMNOTA(BigDecimal value);

   BigDecimal getVLRVENDOR();

   void setVLRVENDOR(BigDecimal value);

   BigDecimal getVLRINSS();

   void setVLRINSS(BigDecimal value);

   BigDecimal getVLRIRF();

   void setVLRIRF(BigDecimal value);

   BigDecimal getVLRISS();

   void setVLRISS(BigDecimal value);

   BigDecimal getVLRVARCAMBIAL();

   void setVLRVARCAMBIAL(BigDecimal value);

   BigDecimal getNURENEG();

   void setNURENEG(BigDecimal value);

   BigDecimal getCODCTABCOINT();

   void setCODCTABCOINT(BigDecimal value);

   /**
    * Timestamp keeps nanoseconds, and Timestamp.equals(Object) returns false for a plain
    * java.util.Date, so compare these values as two Timestamps or through getTime().
    */
   Timestamp getDTNEG();

   void setDTNEG(Timestamp value);

   BigDecimal getVLRDESDOB();

   void setVLRDESDOB(BigDecimal value);

   BigDecimal getVLRDESDOBCALC();

   void setVLRDESDOBCALC(BigDecimal value);

   BigDecimal getCODUSUBAIXA();

   void setCODUSUBAIXA(BigDecimal value);

   BigDecimal getVLRBAIXA();

   void setVLRBAIXA(BigDecimal value);

   BigDecimal getVLRDESC();

   void setVLRDESC(BigDecimal value);

   Timestamp getDTVENC();

   void setDTVENC(Timestamp value);

   Timestamp getDTVENCINIC();

   void setDTVENCINIC(Timestamp value);

   Timestamp getDHMOV();

   void setDHMOV(Timestamp value);

   Timestamp getDHBAIXA();

   void setDHBAIXA(Timestamp value);

   Timestamp getDTALTER();

   void setDTALTER(Timestamp value);

   /**
    * String columns have no declared length or allowed values here, so any check on their content
    * is left to the implementation or the caller.
    */
   String getTIPMULTA();

   void setTIPMULTA(String value);

   String getPROVISAO();

   void setPROVISAO(String value);

   String getTIPJURO();

   void setTIPJURO(String value);

   BigDecimal getCODCENCUS();

   void setCODCENCUS(BigDecimal value);

   BigDecimal getCODBCO();

   void setCODBCO(BigDecimal value);

   BigDecimal getCARTAODESC();

   void setCARTAODESC(BigDecimal value);

   BigDecimal getDESPCART();

   void setDESPCART(BigDecimal value);

   BigDecimal getCODUSU();

   void setCODUSU(BigDecimal value);

   BigDecimal getCODNAT();

   void setCODNAT(BigDecimal value);

   BigDecimal getCODPROJ();

   void setCODPROJ(BigDecimal value);

   BigDecimal getVLRJURO();

   void setVLRJURO(BigDecimal value);

   BigDecimal getVLRJUROEMBUT();

   void setVLRJUROEMBUT(BigDecimal value);

   BigDecimal getVLRMULTA();

   void setVLRMULTA(BigDecimal value);

   BigDecimal getVLRMULTAEMBUT();

   void setVLRMULTAEMBUT(BigDecimal value);

   String getHISTORICO();

   void setHISTORICO(String value);

   String getNOSSONUM();

   void setNOSSONUM(String value);

   String getDESDOBRAMENTO();

   void setDESDOBRAMENTO(String value);

   BigDecimal getRECDESP();

   void setRECDESP(BigDecimal value);

   /**
    * A raw Collection has no element type, so the compiler checks nothing passed to
    * setRateioRecDesp. Each element must be cast on read, and a wrong type shows up only as a
    * ClassCastException at that cast.
    */
   Collection getRateioRecDesp();

   void setRateioRecDesp(Collection value);

   Collection getRateioVeiculo();

   void setRateioVeiculo(Collection value);

   BigDecimal getCODTIPOPERBAIXA();

   void setCODTIPOPERBAIXA(BigDecimal value);

   Timestamp getDHTIPOPERBAIXA();

   void setDHTIPOPERBAIXA(Timestamp value);

   BigDecimal getCODEMPBAIXA();

   void setCODEMPBAIXA(BigDecimal value);

   BigDecimal getCODTIPTIT();

   void setCODTIPTIT(BigDecimal value);

   BigDecimal getVLRCHEQUE();

   void setVLRCHEQUE(BigDecimal value);

   String getCODBARRA();

   void setCODBARRA(String value);

   BigDecimal getNUBCO();

   void setNUBCO(BigDecimal value);

   /**
    * This getter has no setter and returns plain EntityVO, so a caller needing more fields must
    * cast it to a narrower type. CODPARC, by contrast, can be set below.
    */
   EntityVO getParceiro();

   String getISSRETIDO();

   void setISSRETIDO(String value);

   String getIRFRETIDO();

   void setIRFRETIDO(String value);

   String getINSSRETIDO();

   void setINSSRETIDO(String value);

   BigDecimal getNUDEV();

   void setNUDEV(BigDecimal value);

   BigDecimal getCODPARC();

   void setCODPARC(BigDecimal value);

   BigDecimal getCODTIPOPER();

   void setCODTIPOPER(BigDecimal value);

   Timestamp getDHTIPOPER();

   void setDHTIPOPER(Timestamp value);

   BigDecimal getCODVEND();

   void setCODVEND(BigDecimal value);

   BigDecimal getCODMOEDA();

   void setCODMOEDA(BigDecimal value);

   BigDecimal getNUMDUPL();

   void setNUMDUPL(BigDecimal value);

   BigDecimal getVLRMOEDA();

   void setVLRMOEDA(BigDecimal value);

   BigDecimal getVLRMOEDABAIXA();

   void setVLRMOEDABAIXA(BigDecimal value);

   /**
    * The raw-Collection rule applies here too. ImpostoFinanceiroVO declares a BigDecimal NUFIN
    * pair matching getNUFIN above.
    */
   Collection getImpostoFinanceiro();

   void setImpostoFinanceiro(Collection value);

   BigDecimal getNUNOTA();

   void setNUNOTA(BigDecimal value);

   String getORIGEM();

   void setORIGEM(String value);

   Timestamp getDTBAIXAPREV();

   void setDTBAIXAPREV(Timestamp value);

   BigDecimal getSEQUENCIA();

   void setSEQUENCIA(BigDecimal value);

   String getSERIENOTA();

   void setSERIENOTA(String value);

   Timestamp getDTENTSAI();

   void setDTENTSAI(Timestamp value);

   BigDecimal getORDEMCARGA();

   void setORDEMCARGA(BigDecimal value);

   BigDecimal getNUMCONTRATO();

   void setNUMCONTRATO(BigDecimal value);

   String getTIPMARCCHEQ();

   void setTIPMARCCHEQ(String value);

   BigDecimal getVLRJURONEGOC();

   void setVLRJURONEGOC(BigDecimal value);

   BigDecimal getVLRJUROLIB();

   void setVLRJUROLIB(BigDecimal value);

   BigDecimal getVLRMULTANEGOC();

   void setVLRMULTANEGOC(BigDecimal value);

   BigDecimal getVLRMULTALIB();

   void setVLRMULTALIB(BigDecimal value);

   BigDecimal getBASEICMS();

   void setBASEICMS(BigDecimal value);

   BigDecimal getALIQICMS();

   void setALIQICMS(BigDecimal value);

   BigDecimal getNUCOMPENS();

   void setNUCOMPENS(BigDecimal value);

   BigDecimal getVLRPROV();

   void setVLRPROV(BigDecimal value);

   BigDecimal getCODCONTATO();

   void setCODCONTATO(BigDecimal value);

   String getDESDOBDUPL();

   void setDESDOBDUPL(String value);

   /**
    * The _CMC7 accessors mix types: this one is BigDecimal and the other four are String, so text
    * must be converted first, e.g. new BigDecimal("123"), before setCODBCO_CMC7.
    */
   BigDecimal getCODBCO_CMC7();

   void setCODBCO_CMC7(BigDecimal value);

   String getAGENCIA_CMC7();

   void setAGENCIA_CMC7(String value);

   String getCONTA_CMC7();

   void setCONTA_CMC7(String value);

   String getCGC_CPF_CMC7();

   void setCGC_CPF_CMC7(String value);

   String getNOMEEMITENTE_CMC7();

   void setNOMEEMITENTE_CMC7(String value);

   BigDecimal getNUMPEDIDO();

   void setNUMPEDIDO(BigDecimal value);

   /**
    * Adding a column means declaring a getter and setter here and defining both in every
    * implementing class, because abstract interface methods must be implemented by each
    * implementer.
    */
   BigDecimal getIDUNICO();

   void setIDUNICO(BigDecimal value);
}
