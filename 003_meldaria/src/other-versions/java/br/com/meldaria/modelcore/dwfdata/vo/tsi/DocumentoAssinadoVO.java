/*
 * Declares the accessor contract for an entity value object extending EntityVO, plus constants for
 * code that handles these records: a storage folder path, a suffix and a set of one-letter status
 * codes for the STATUS attribute. NUDOC is exposed read-only, with no setter here. The other
 * attributes have getter and setter pairs of matching type.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface DocumentoAssinadoVO
  extends EntityVO
{
  /**
   * Unlike the other constants, this is not a compile-time constant, so it is computed once, when
   * the interface is initialized, by calling SWRepositoryUtils.getBaseFolder(). With a base folder
   * of /data, the value is /data/Sistema/DocumentoAssinado/. If that call throws, initialization
   * fails with ExceptionInInitializerError.
   */
  public static final String FILE_PATH = SWRepositoryUtils.getBaseFolder() + "/Sistema/" + "DocumentoAssinado" + "/";
  public static final String EXC_SUFIX = "_EXC";
  /**
   * The status codes are distinct single-letter strings, so test a record with, for example,
   * STATUS_ASSINADO.equals(vo.getSTATUS()), which returns false instead of throwing when the
   * status is null.
   */
  public static final String STATUS_EXCLUIDO = "D";
  public static final String STATUS_ASSINATURA_SOLICITADA = "S";
  public static final String STATUS_ASSINADO = "A";
  public static final String STATUS_PENDENTE = "P";
  public static final String STATUS_REJEITADO = "R";
  public static final String STATUS_TIMEOUT = "T";
  public static final String STATUS_ERROR = "E";
  
  public abstract BigDecimal getNUDOC();
  
  public abstract String getCHAVEARQUIVO();
  
  public abstract void setCHAVEARQUIVO(String chaveArquivo);
  
  public abstract String getNOMEARQUIVO();
  
  public abstract void setNOMEARQUIVO(String nomeArquivo);
  
  public abstract String getDESCRICAO();
  
  public abstract void setDESCRICAO(String descricao);
  
  public abstract String getSTATUS();
  
  public abstract void setSTATUS(String status);
  
  public abstract BigDecimal getCODUSU();
  
  public abstract void setCODUSU(BigDecimal codUsu);
  
  public abstract Timestamp getDHSOLIC();
  
  public abstract void setDHSOLIC(Timestamp dhSolic);
  
  public abstract Timestamp getDHRESP();
  
  public abstract void setDHRESP(Timestamp dhResp);
  
  public abstract String getHASHARQUIVO();
  
  public abstract void setHASHARQUIVO(String hashArquivo);
  
  public abstract String getTRANSACTIONID();
  
  public abstract void setTRANSACTIONID(String transactionId);
  
  public abstract String getIDSOLICITANTE();
  
  public abstract void setIDSOLICITANTE(String idSolicitante);
  
  public abstract String getNOMESOLICITANTE();
  
  public abstract void setNOMESOLICITANTE(String nomeSolicitante);
  
  public abstract String getIDDESTINATARIO();
  
  public abstract void setIDDESTINATARIO(String idDestinatario);
  
  public abstract String getNOMEDESTINATARIO();
  
  public abstract void setNOMEDESTINATARIO(String nomeDestinatario);
  
  public abstract String getTIPONOTIFIC();
  
  public abstract void setTIPONOTIFIC(String tipoNotific);
  
  public abstract String getDETALHESTATUS();
  
  public abstract void setDETALHESTATUS(String detalheStatus);
}
