/*
 * Declares accessors for a row that holds a BigDecimal CODVAR, of the same type as in
 * MSDVariavelVO, and a value in two forms: VALOR as text and VALORNUMERICO as a BigDecimal.
 * DTALTER and DTREF date the row.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface MSDVarsResolvidasVO
  extends EntityVO
{
  public abstract BigDecimal getCODVARRES();
  
  public abstract void setCODVARES(BigDecimal codvarres);
  
  public abstract BigDecimal getCODVAR();
  
  public abstract void setCODVAR(BigDecimal codvar);
  
  public abstract String getVALOR();
  
  public abstract void setVALOR(String valor);
  
  public abstract Timestamp getDTALTER();
  
  public abstract void setDTALTER(Timestamp dtalter);
  
  public abstract Timestamp getDTREF();
  
  public abstract void setDTREF(Timestamp dtref);
  
  public abstract BigDecimal getVALORNUMERICO();
  
  public abstract void setVALORNUMERICO(BigDecimal valornumerico);
  
  /**
   * The related entity is typed as the base EntityVO and has no setter declared here, so a caller
   * that needs its specific accessors must cast the result.
   */
  public abstract EntityVO getMSDVariavel();
}
