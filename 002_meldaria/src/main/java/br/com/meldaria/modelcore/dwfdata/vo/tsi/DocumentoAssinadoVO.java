/*
 * Declares accessors for a document row whose state is held in the String STATUS, alongside the
 * STATUS_ constants and the EXC_SUFIX constant. Other columns cover request and response
 * Timestamps, file name, key and hash, a transaction id, and the ids and names of a requester and
 * a recipient. NUDOC has a getter but no setter here, so callers of this interface cannot assign
 * it.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface DocumentoAssinadoVO
  extends EntityVO
{
  /**
   * Fields in an interface are implicitly public static final, and String constants like these are
   * inlined into the classes that use them. Changing a value therefore means recompiling those
   * callers as well.
   */
  public static final String EXC_SUFIX = "_EXC";
  
  /**
   * The eight STATUS_ values are distinct single letters. Compare them with the value from
   * getSTATUS by calling equals on the constant, which also copes with a null status, rather than
   * using ==.
   */
  public static final String STATUS_EXCLUIDO = "D";
  
  public static final String STATUS_ASSINATURA_SOLICITADA = "S";
  
  public static final String STATUS_ASSINADO = "A";
  
  public static final String STATUS_PENDENTE = "P";
  
  public static final String STATUS_REJEITADO = "R";
  
  public static final String STATUS_TIMEOUT = "T";
  
  public static final String STATUS_ERROR = "E";
  
  public static final String STATUS_REENVIO = "N";
  
  public abstract BigDecimal getNUDOC();
  
  public abstract String getCHAVEARQUIVO();
  
  public abstract void setCHAVEARQUIVO(String chavearquivo);
  
  public abstract String getNOMEARQUIVO();
  
  public abstract void setNOMEARQUIVO(String nomearquivo);
  
  public abstract String getDESCRICAO();
  
  public abstract void setDESCRICAO(String descricao);
  
  public abstract String getSTATUS();
  
  public abstract void setSTATUS(String status);
  
  public abstract BigDecimal getCODUSU();
  
  public abstract void setCODUSU(BigDecimal codusu);
  
  public abstract Timestamp getDHSOLIC();
  
  public abstract void setDHSOLIC(Timestamp dhsolic);
  
  public abstract Timestamp getDHRESP();
  
  public abstract void setDHRESP(Timestamp dhresp);
  
  public abstract String getHASHARQUIVO();
  
  public abstract void setHASHARQUIVO(String hasharquivo);
  
  public abstract String getTRANSACTIONID();
  
  public abstract void setTRANSACTIONID(String transactionid);
  
  public abstract String getIDSOLICITANTE();
  
  public abstract void setIDSOLICITANTE(String idsolicitante);
  
  public abstract String getNOMESOLICITANTE();
  
  public abstract void setNOMESOLICITANTE(String nomesolicitante);
  
  public abstract String getIDDESTINATARIO();
  
  public abstract void setIDDESTINATARIO(String iddestinatario);
  
  public abstract String getNOMEDESTINATARIO();
  
  public abstract void setNOMEDESTINATARIO(String nomedestinatario);
  
  public abstract String getTIPONOTIFIC();
  
  public abstract void setTIPONOTIFIC(String tiponotific);
  
  public abstract String getDETALHESTATUS();
  
  public abstract void setDETALHESTATUS(String detalhestatus);
}
