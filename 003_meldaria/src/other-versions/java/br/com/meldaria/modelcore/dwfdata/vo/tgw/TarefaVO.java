/*
 * Declares the accessor contract for an entity value object extending EntityVO, with paired
 * getters and setters for its attributes. Two further accessors reach associated data: one related
 * record typed as EntityVO and a raw collection of items. Dates are java.sql.Timestamp and numbers
 * are BigDecimal.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public abstract interface TarefaVO extends EntityVO
{
  public abstract BigDecimal getNUTAREFA();
  
  public abstract void setNUTAREFA(BigDecimal nuTarefa);
  
  public abstract BigDecimal getCODTAREFA();
  
  public abstract void setCODTAREFA(BigDecimal codTarefa);
  
  public abstract String getSITUACAO();
  
  public abstract void setSITUACAO(String situacao);
  
  public abstract BigDecimal getNUTAREFAORIGEM();
  
  public abstract void setNUTAREFAORIGEM(BigDecimal nuTarefaOrigem);
  
  public abstract BigDecimal getNUCONFERENCIA();
  
  public abstract void setNUCONFERENCIA(BigDecimal nuConferencia);
  
  public abstract BigDecimal getPRIORIDADE();
  
  public abstract void setPRIORIDADE(BigDecimal prioridade);
  
  public abstract BigDecimal getCODUSU();
  
  public abstract void setCODUSU(BigDecimal codUsu);
  
  public abstract BigDecimal getNUIVT();
  
  public abstract void setNUIVT(BigDecimal nuIvt);
  
  /**
   * DTALTER and DTTAREFA are java.sql.Timestamp, so order them with compareTo, before or after,
   * because Timestamp.equals returns false when handed a plain java.util.Date, even for the same
   * instant.
   */
  public abstract Timestamp getDTALTER();
  
  public abstract void setDTALTER(Timestamp dtAlter);
  
  public abstract Timestamp getDTTAREFA();
  
  public abstract void setDTTAREFA(Timestamp dtTarefa);
  
  public abstract String getPROATIVA();
  
  public abstract void setPROATIVA(String proativa);
  
  public abstract EntityVO getTipoTarefa();
  
  public abstract Collection getItemTarefa();
}
