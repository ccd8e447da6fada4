/*
 * Declares accessors for a row carrying the String TABELA and the BigDecimal columns NUCHAVE,
 * EVENTO, SEQUENCIA and SEQCASCATA. It groups a user code and Timestamp ending in SOLICIT, a
 * second pair ending in LIB, and a set of BigDecimal amounts and percentages. REPROVADO,
 * SUPLEMENTO, ANTECIPACAO and TRANSF are String columns, and CODTIPOPER, CODCENCUS, ORDEM and
 * NURNG are further BigDecimal columns.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface LiberacaoLimiteVO
  extends EntityVO
{
  public abstract BigDecimal getNUCHAVE();
  
  public abstract void setNUCHAVE(BigDecimal nuchave);
  
  public abstract String getTABELA();
  
  public abstract void setTABELA(String tabela);
  
  public abstract BigDecimal getEVENTO();
  
  public abstract void setEVENTO(BigDecimal evento);
  
  public abstract BigDecimal getSEQUENCIA();
  
  public abstract void setSEQUENCIA(BigDecimal sequencia);
  
  public abstract BigDecimal getSEQCASCATA();
  
  public abstract void setSEQCASCATA(BigDecimal seqcascata);
  
  public abstract BigDecimal getCODUSUSOLICIT();
  
  public abstract void setCODUSUSOLICIT(BigDecimal codususolicit);
  
  /**
   * getTime on a Timestamp returns milliseconds, so the gap between DHSOLICIT and DHLIB is one
   * getTime minus the other. For example, a difference of 90000 is one and a half minutes. Check
   * both for null first.
   */
  public abstract Timestamp getDHSOLICIT();
  
  public abstract void setDHSOLICIT(Timestamp dhsolicit);
  
  /**
   * VLRLIMITE, VLRATUAL, VLRLIBERADO, VLRTOTAL and VLRANTERIOR are BigDecimal, so compare them
   * with compareTo: 100.00 and 100 compare as 0, yet equals returns false because the scales
   * differ.
   */
  public abstract BigDecimal getVLRLIMITE();
  
  public abstract void setVLRLIMITE(BigDecimal vlrlimite);
  
  public abstract BigDecimal getVLRATUAL();
  
  public abstract void setVLRATUAL(BigDecimal vlratual);
  
  public abstract BigDecimal getVLRLIBERADO();
  
  public abstract void setVLRLIBERADO(BigDecimal vlrliberado);
  
  public abstract BigDecimal getCODUSULIB();
  
  public abstract void setCODUSULIB(BigDecimal codusulib);
  
  public abstract Timestamp getDHLIB();
  
  public abstract void setDHLIB(Timestamp dhlib);
  
  public abstract String getOBSERVACAO();
  
  public abstract void setOBSERVACAO(String observacao);
  
  /**
   * PERCLIMITE and PERCANTERIOR are BigDecimal. Rounding a result for display uses setScale with a
   * RoundingMode, because setScale without one throws when digits would be lost, as with 12.345 to
   * two places.
   */
  public abstract BigDecimal getPERCLIMITE();
  
  public abstract void setPERCLIMITE(BigDecimal perclimite);
  
  public abstract BigDecimal getVLRTOTAL();
  
  public abstract void setVLRTOTAL(BigDecimal vlrtotal);
  
  public abstract String getOBSLIB();
  
  public abstract void setOBSLIB(String obslib);
  
  public abstract BigDecimal getPERCANTERIOR();
  
  public abstract void setPERCANTERIOR(BigDecimal percanterior);
  
  public abstract BigDecimal getVLRANTERIOR();
  
  public abstract void setVLRANTERIOR(BigDecimal vlranterior);
  
  public abstract BigDecimal getNULBO();
  
  public abstract void setNULBO(BigDecimal nulbo);
  
  public abstract BigDecimal getCODMETA();
  
  public abstract void setCODMETA(BigDecimal codmeta);
  
  /**
   * These flag-like columns are Strings, so test them with equals against the expected literal,
   * calling it on the literal so a null column does not throw.
   */
  public abstract String getREPROVADO();
  
  public abstract void setREPROVADO(String reprovado);
  
  public abstract String getSUPLEMENTO();
  
  public abstract void setSUPLEMENTO(String suplemento);
  
  public abstract String getANTECIPACAO();
  
  public abstract void setANTECIPACAO(String antecipacao);
  
  public abstract String getTRANSF();
  
  public abstract void setTRANSF(String transf);
  
  public abstract BigDecimal setCODTIPOPER(BigDecimal codtipoper);
  
  public abstract BigDecimal setCODCENCUS(BigDecimal codcencus);
  
  public abstract BigDecimal getCODTIPOPER();
  
  public abstract BigDecimal getCODCENCUS();
  
  /**
   * ORDEM is a BigDecimal here, unlike the String ORDEM in FormatadorRelatorioVO.
   */
  public abstract BigDecimal getORDEM();
  
  public abstract void setORDEM(BigDecimal ordem);
  
  public abstract BigDecimal getNURNG();
  
  public abstract void setNURNG(BigDecimal nurng);
}
