/*
 * Declares getter and setter pairs, one per column, for a record carrying a BigDecimal CODCID.
 * EmpresaSistemaVO declares a CODCID of the same type. Numeric columns are BigDecimal, DTALTER is
 * a Timestamp, and the text columns NOMECID, DDD, DESCRICAOCORREIO and TIPOFRETE are Strings.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface CidadeVO
  extends EntityVO
{
  public abstract BigDecimal getCODCID();
  
  public abstract void setCODCID(BigDecimal codcid);
  
  public abstract BigDecimal getUF();
  
  public abstract void setUF(BigDecimal uf);
  
  public abstract String getNOMECID();
  
  public abstract void setNOMECID(String nomecid);
  
  public abstract String getDDD();
  
  public abstract void setDDD(String ddd);
  
  public abstract BigDecimal getCODREG();
  
  public abstract void setCODREG(BigDecimal codreg);
  
  /**
   * DISTANCIA, POPULACAO and VLRFRETEMIN are BigDecimal, so arithmetic on them goes through
   * methods such as add and multiply. Division needs a scale or MathContext whenever the quotient
   * does not terminate: 1 divided by 3 without one throws ArithmeticException.
   */
  public abstract BigDecimal getDISTANCIA();
  
  public abstract void setDISTANCIA(BigDecimal distancia);
  
  public abstract Timestamp getDTALTER();
  
  public abstract void setDTALTER(Timestamp dtalter);
  
  public abstract String getDESCRICAOCORREIO();
  
  public abstract void setDESCRICAOCORREIO(String descricaocorreio);
  
  public abstract BigDecimal getSEQENTREGA();
  
  public abstract void setSEQENTREGA(BigDecimal seqentrega);
  
  public abstract BigDecimal getPOPULACAO();
  
  public abstract void setPOPULACAO(BigDecimal populacao);
  
  public abstract BigDecimal getCODMUNFIS();
  
  public abstract void setCODMUNFIS(BigDecimal codmunfis);
  
  public abstract BigDecimal getVLRFRETEMIN();
  
  public abstract void setVLRFRETEMIN(BigDecimal vlrfretemin);
  
  /**
   * TIPOFRETE is a String, so test it with equals rather than ==.
   */
  public abstract String getTIPOFRETE();
  
  public abstract void setTIPOFRETE(String tipofrete);
}
