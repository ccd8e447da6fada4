/*
 * Declares accessors for a FinanceiroVO record and extends EntityVO and DynamicVO. Values are
 * BigDecimal numbers, Timestamp date-times and String text. Two raw Collections, RateioRecDesp and
 * ImpostoFinanceiro, carry names that match the TGFEntityNames constants RATEIO_REC_DESP and
 * IMPOSTO_FINANCEIRO. getParceiro is the only accessor without a setter. NUFIN is also declared on
 * ImpostoFinanceiroVO, and the NUNOTA/SEQUENCIA pair on ItemNotaVO and ImpostoNotaVO.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public interface FinanceiroVO extends EntityVO, DynamicVO{
	
	/**
	 * NUFIN is the same BigDecimal property that ImpostoFinanceiroVO declares. Compare the two
	 * with compareTo, because equals also checks scale and reports 5 and 5.0 as unequal.
	 */
	public BigDecimal getNUFIN();
	public void setNUFIN( BigDecimal value );
	
	public BigDecimal getCODEMP();
	public void setCODEMP( BigDecimal value );
	
	public BigDecimal getNUMNOTA();
	public void setNUMNOTA( BigDecimal value );
	
	/**
	 * Every VLR-prefixed property here is a BigDecimal. Its addition is exact, so 0.1 plus 0.2
	 * gives 0.3 where double gives 0.30000000000000004. divide without a scale or MathContext
	 * throws ArithmeticException for results such as 1/3.
	 */
	public BigDecimal getVLRVENDOR();
	public void setVLRVENDOR( BigDecimal value );
	
	public BigDecimal getVLRINSS();
	public void setVLRINSS( BigDecimal value );
	
	public BigDecimal getVLRIRF();
	public void setVLRIRF( BigDecimal value );
	
	public BigDecimal getVLRISS();
	public void setVLRISS( BigDecimal value );
	
	public BigDecimal getVLRVARCAMBIAL();
	public void setVLRVARCAMBIAL( BigDecimal value );
	
	public BigDecimal getNURENEG();
	public void setNURENEG( BigDecimal value );
	
	public BigDecimal getCODCTABCOINT();
	public void setCODCTABCOINT( BigDecimal value );
	
	/**
	 * Every DT- and DH-prefixed property in this interface is a java.sql.Timestamp. Timestamp
	 * keeps nanoseconds, and its equals returns false for a plain java.util.Date, so compare with
	 * compareTo or getTime when the two types mix.
	 */
	public Timestamp getDTNEG();
	public void setDTNEG( Timestamp value );
	
	public BigDecimal getVLRDESDOB();
	public void setVLRDESDOB( BigDecimal value );
	
	public BigDecimal getCODUSUBAIXA();
	public void setCODUSUBAIXA( BigDecimal value ); 
	
	public BigDecimal getVLRBAIXA();
	public void setVLRBAIXA( BigDecimal value ); 
	
	public BigDecimal getVLRDESC() ;
	public void setVLRDESC( BigDecimal value ); 
	
	public Timestamp getDTVENC();
	public void setDTVENC( Timestamp value ); 
	
	public Timestamp getDTVENCINIC();
	public void setDTVENCINIC( Timestamp value ); 
	
	public Timestamp getDHMOV();
	public void setDHMOV( Timestamp value ); 
	
	public Timestamp getDHBAIXA();
	public void setDHBAIXA( Timestamp value ); 
	
	public Timestamp getDTALTER();
	public void setDTALTER( Timestamp value ); 
	
	public String getTIPMULTA();
	public void setTIPMULTA( String value ); 
	
	public String getPROVISAO();
	public void setPROVISAO( String value ); 
	
	public String getTIPJURO();
	public void setTIPJURO( String value ); 
	
	public BigDecimal getCODCENCUS();
	public void setCODCENCUS( BigDecimal value ); 
	
	public BigDecimal getCODBCO();
	public void setCODBCO( BigDecimal value ); 
	
	public BigDecimal getCARTAODESC();
	public void setCARTAODESC( BigDecimal value ); 
	
	public BigDecimal getDESPCART();
	public void setDESPCART( BigDecimal value ); 
	
	public BigDecimal getCODUSU();
	public void setCODUSU( BigDecimal value ); 
	
	public BigDecimal getCODNAT();
	public void setCODNAT( BigDecimal value ); 
	
	public BigDecimal getCODPROJ();
	public void setCODPROJ( BigDecimal value ); 
	
	public BigDecimal getVLRJURO();
	public void setVLRJURO( BigDecimal value ); 
	
	public BigDecimal getVLRJUROEMBUT();
	public void setVLRJUROEMBUT( BigDecimal value ); 
	
	public BigDecimal getVLRMULTA();
	public void setVLRMULTA( BigDecimal value ); 
	
	public BigDecimal getVLRMULTAEMBUT();
	public void setVLRMULTAEMBUT( BigDecimal value ); 
	
	public String getHISTORICO();
	public void setHISTORICO( String value ); 
	
	public String getNOSSONUM();
	public void setNOSSONUM( String value ); 
	
	public String getDESDOBRAMENTO();
	public void setDESDOBRAMENTO( String value ); 
	
	public BigDecimal getRECDESP();
	public void setRECDESP( BigDecimal value ); 
	
	/**
	 * Raw Collection whose name matches the RATEIO_REC_DESP constant. Elements carry no declared
	 * type, so each one must be cast by the caller.
	 */
	public Collection getRateioRecDesp();
	public void setRateioRecDesp( Collection value ); 
	
	public BigDecimal getCODTIPOPERBAIXA();
	public void setCODTIPOPERBAIXA( BigDecimal value ); 
	
	public Timestamp getDHTIPOPERBAIXA();
	public void setDHTIPOPERBAIXA( Timestamp value ); 
	
	public BigDecimal getCODEMPBAIXA();
	public void setCODEMPBAIXA( BigDecimal value ); 
	
	public BigDecimal getCODTIPTIT();
	public void setCODTIPTIT( BigDecimal value ); 
	
	public BigDecimal getVLRCHEQUE();
	public void setVLRCHEQUE( BigDecimal value ); 
	
	/**
	 * CODBARRA and NOSSONUM are String, so leading zeros and non-digit characters survive in them,
	 * unlike in the BigDecimal codes.
	 */
	public String getCODBARRA();
	public void setCODBARRA( String value ); 
	
	public BigDecimal getNUBCO();
	public void setNUBCO( BigDecimal value ); 
	
	/**
	 * Read-only here, with no setter. CODPARC further down is a separate BigDecimal with both
	 * accessors, and the interface declares nothing that links the two.
	 */
	public EntityVO getParceiro();
	
	public String getISSRETIDO();
	public void setISSRETIDO( String value ); 
	
	public String getIRFRETIDO();
	public void setIRFRETIDO( String value ); 
	
	public String getINSSRETIDO();
	public void setINSSRETIDO( String value ); 
	
	public BigDecimal getNUDEV();
	public void setNUDEV( BigDecimal value );  
	
	public BigDecimal getCODPARC();
	public void setCODPARC( BigDecimal value );  
	
	public BigDecimal getCODTIPOPER();
	public void setCODTIPOPER( BigDecimal value );  
	
	public Timestamp getDHTIPOPER(); 
	public void setDHTIPOPER(Timestamp dHTIPOPER); 
	
	public BigDecimal getCODVEND(); 
	public void setCODVEND( BigDecimal cODVEND);
	
	public BigDecimal getCODMOEDA(); 
	public void setCODMOEDA( BigDecimal cODMOEDA);
	
	public BigDecimal getNUMDUPL();
	public void setNUMDUPL( BigDecimal nUMDUPL);
	
	public BigDecimal getVLRMOEDA();
	public void setVLRMOEDA(BigDecimal vLRMOEDA);
	
	public BigDecimal getVLRMOEDABAIXA(); 
	public void setVLRMOEDABAIXA(BigDecimal vLRMOEDABAIXA);
	
	/**
	 * Raw Collection whose name matches the IMPOSTO_FINANCEIRO constant and the
	 * ImpostoFinanceiroVO interface. Elements must be cast by the caller, and a wrong cast fails
	 * only at run time.
	 */
	public Collection getImpostoFinanceiro(); 
	public void setImpostoFinanceiro(Collection impostoFinanceiro);
	
	/**
	 * NUNOTA and SEQUENCIA below are also declared, as BigDecimal, on ItemNotaVO and
	 * ImpostoNotaVO.
	 */
	public BigDecimal getNUNOTA();
	public void setNUNOTA(BigDecimal nUNOTA);
	
	public String getORIGEM();
	public void setORIGEM(String oRIGEM);
	
	public Timestamp getDTBAIXAPREV(); 
	public void setDTBAIXAPREV(Timestamp dTBAIXAPREV);
	
	public BigDecimal getSEQUENCIA();
	public void setSEQUENCIA(BigDecimal sEQUENCIA);
	
	public String getSERIENOTA(); 
	public void setSERIENOTA(String sERIENOTA);
	
	public Timestamp getDTENTSAI();
	public void setDTENTSAI(Timestamp dTENTSAI);
	
	public BigDecimal getORDEMCARGA();
	public void setORDEMCARGA(BigDecimal oRDEMCARGA);
	
	public BigDecimal getNUMCONTRATO();
	public void setNUMCONTRATO(BigDecimal nUMCONTRATO);
	
	public String getTIPMARCCHEQ();
	public void setTIPMARCCHEQ(String tIPMARCCHEQ);
	
	public BigDecimal getVLRJURONEGOC(); 
	public void setVLRJURONEGOC(BigDecimal vLRJURONEGOC);
	
	public BigDecimal getVLRJUROLIB();
	public void setVLRJUROLIB(BigDecimal vLRJUROLIB);
	
	public BigDecimal getVLRMULTANEGOC(); 
	public void setVLRMULTANEGOC(BigDecimal vLRMULTANEGOC);
	
	public BigDecimal getVLRMULTALIB();
	public void setVLRMULTALIB(BigDecimal vLRMULTALIB);
	
	public BigDecimal getBASEICMS();
	public void setBASEICMS(BigDecimal bASEICMS);
	
	public BigDecimal getALIQICMS();
	public void setALIQICMS(BigDecimal aLIQICMS);
	
	public BigDecimal getNUCOMPENS();
	public void setNUCOMPENS(BigDecimal nUCOMPENS);
	
	public BigDecimal getVLRPROV();
	public void setVLRPROV(BigDecimal vLRPROV);
	
	public BigDecimal getCODCONTATO(); 
	public void setCODCONTATO(BigDecimal cODCONTATO);
	
	public String getDESDOBDUPL();
	public void setDESDOBDUPL(String dESDOBDUPL);
	
	/**
	 * The five _CMC7 properties mix types: CODBCO_CMC7 is a BigDecimal, while AGENCIA_CMC7,
	 * CONTA_CMC7, CGC_CPF_CMC7 and NOMEEMITENTE_CMC7 are Strings.
	 */
	public BigDecimal getCODBCO_CMC7();
	public void setCODBCO_CMC7(BigDecimal cODBCO_CMC7);
	
	public String getAGENCIA_CMC7();
	public void setAGENCIA_CMC7(String aGENCIA_CMC7);
	
	public String getCONTA_CMC7(); 
	public void setCONTA_CMC7(String cONTA_CMC7);
	
	public String getCGC_CPF_CMC7(); 
	public void setCGC_CPF_CMC7(String cGC_CPF_CMC7);
	
	public String getNOMEEMITENTE_CMC7();
	public void setNOMEEMITENTE_CMC7(String nOMEEMITENTE_CMC7);
}
