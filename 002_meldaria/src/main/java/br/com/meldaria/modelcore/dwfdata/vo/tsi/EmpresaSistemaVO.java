/*
 * Declares accessors for a row with a BigDecimal CODEMP, name columns, a CALCICMS string, and a
 * linked entity reached through getCidade and setCidade. A separate BigDecimal CODCID column sits
 * beside that link.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface EmpresaSistemaVO
  extends EntityVO
{
  public abstract BigDecimal getCODEMP();
  
  public abstract void setCODEMP(BigDecimal codemp);
  
  public abstract String getNOMEFANTASIA();
  
  public abstract void setNOMEFANTASIA(String nomefantasia);
  
  public abstract String getRAZAOSOCIAL();
  
  public abstract void setRAZAOSOCIAL(String razaosocial);
  
  public abstract String getCALCICMS();
  
  public abstract void setCALCICMS(String calcicms);
  
  /**
   * The linked entity and CODCID are separate accessors, and this interface declares no link
   * between them.
   */
  public abstract EntityVO getCidade();
  
  public abstract void setCidade(EntityVO cidade);
  
  public abstract BigDecimal getCODCID();
  
  public abstract void setCODCID(BigDecimal codcid);
  
  /**
   * SIMPLES has a getter only.
   */
  public abstract String getSIMPLES();
}
