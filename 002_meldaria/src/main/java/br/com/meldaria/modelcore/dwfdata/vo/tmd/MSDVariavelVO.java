/*
 * Declares the typed accessor pairs that this entity value object exposes on top of the base
 * EntityVO contract, with each getter matched by a setter of the same type. Numeric columns are
 * BigDecimal and dated columns are java.sql.Timestamp. FORMULA is a char array, and the remaining
 * columns are Strings. MSDVarsResolvidasVO declares a CODVAR of the same BigDecimal type.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface MSDVariavelVO
  extends EntityVO
{
  public abstract BigDecimal getCODVAR();
  
  public abstract void setCODVAR(BigDecimal codvar);
  
  public abstract String getNOMEVAR();
  
  public abstract void setNOMEVAR(String nomevar);
  
  public abstract String getDESCRVAR();
  
  public abstract void setDESCRVAR(String descrvar);
  
  public abstract String getNOMEEXIB();
  
  public abstract void setNOMEEXIB(String nomeexib);
  
  public abstract String getTIPO();
  
  public abstract void setTIPO(String tipo);
  
  public abstract String getTIPOSAIDA();
  
  public abstract void setTIPOSAIDA(String tiposaida);
  
  /**
   * ORDEM is a BigDecimal, and BigDecimal.equals also compares scale, so 2 and 2.0 are not equal.
   * Sort or compare ORDEM with compareTo, which returns 0 for that pair.
   */
  public abstract BigDecimal getORDEM();
  
  public abstract void setORDEM(BigDecimal ordem);
  
  public abstract BigDecimal getPERIODICIDADE();
  
  public abstract void setPERIODICIDADE(BigDecimal periodicidade);
  
  public abstract Timestamp getDTALTER();
  
  public abstract void setDTALTER(Timestamp dtalter);
  
  public abstract BigDecimal getCODCON();
  
  public abstract void setCODCON(BigDecimal codcon);
  
  public abstract BigDecimal getCODGRUPO();
  
  public abstract void setCODGRUPO(BigDecimal codgrupo);
  
  public abstract String getOBS();
  
  public abstract void setOBS(String obs);
  
  /**
   * FORMULA passes as a char array rather than a String, and arrays are mutable. A caller that
   * edits the contents without first copying the array changes them for every holder of that same
   * array.
   */
  public abstract char[] getFORMULA();
  
  public abstract void setFORMULA(char[] formula);
  
  public abstract String getEXPDTREF();
  
  public abstract void setEXPDTREF(String expdtref);
  
  public abstract String getVALORPADRAO();
  
  public abstract void setVALORPADRAO(String valorpadrao);
  
  public abstract String getATIVA();
  
  public abstract void setATIVA(String ativa);
  
  /**
   * PROXRESOL and ULTRESOL are java.sql.Timestamp values, so ordering them uses before, after or
   * compareTo, which also weigh the nanosecond part. A null on either side must be checked before
   * those calls.
   */
  public abstract Timestamp getPROXRESOL();
  
  public abstract void setPROXRESOL(Timestamp proxresol);
  
  public abstract Timestamp getULTRESOL();
  
  public abstract void setULTRESOL(Timestamp ultresol);
  
  public abstract String getCFGDTRESOL();
  
  public abstract void setCFGDTRESOL(String cfgdtresol);
}
