/*
 * Declares accessor pairs for a dated row: a Timestamp DTFERIADO, a description, the String
 * columns OBRIGATORIO, NACIONAL and RECORRENTE, and the BigDecimal columns PAIS, UF and CID.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface FeriadoVO
  extends EntityVO
{
  /**
   * DTFERIADO is a java.sql.Timestamp, which keeps time of day and nanoseconds. To match it
   * against a calendar day, compare truncated dates rather than calling equals on two Timestamps,
   * since the same day at different times is not equal.
   */
  public abstract Timestamp getDTFERIADO();
  
  public abstract void setDTFERIADO(Timestamp dtferiado);
  
  public abstract String getDESCRFERIADO();
  
  public abstract void setDESCRFERIADO(String descrferiado);
  
  public abstract String getOBRIGATORIO();
  
  public abstract void setOBRIGATORIO(String obrigatorio);
  
  public abstract String getNACIONAL();
  
  public abstract void setNACIONAL(String nacional);
  
  public abstract BigDecimal getPAIS();
  
  public abstract void setPAIS(BigDecimal pais);
  
  public abstract BigDecimal getUF();
  
  public abstract void setUF(BigDecimal uf);
  
  public abstract BigDecimal getCID();
  
  public abstract void setCID(BigDecimal cid);
  
  public abstract String getRECORRENTE();
  
  public abstract void setRECORRENTE(String recorrente);
}
