/*
 * Declares the accessor contract for an entity value object extending EntityVO, holding attributes
 * for a queued record together with two related records returned as EntityVO. Most attributes are
 * paired getters and setters of matching type: numbers as BigDecimal, timestamps as
 * java.sql.Timestamp and text as String. The message body is held as a char array.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface MSDFilaMensagemVO extends EntityVO
{
  public abstract BigDecimal getCODFILA();
  
  public abstract void setCODFILA(BigDecimal codFila);
  
  public abstract BigDecimal getCODMSG();
  
  public abstract void setCODMSG(BigDecimal codMsg);
  
  public abstract Timestamp getDTENTRADA();
  
  public abstract void setDTENTRADA(Timestamp dtEntrada);
  
  public abstract String getSTATUS();
  
  public abstract void setSTATUS(String status);
  
  public abstract BigDecimal getCODCON();
  
  public abstract void setCODCON(BigDecimal codCon);
  
  /**
   * TENTENVIO and MAXTENTENVIO are both BigDecimal, so check one against the other with compareTo;
   * for example, new BigDecimal("3").compareTo(new BigDecimal("3.0")) is 0 while equals returns
   * false.
   */
  public abstract BigDecimal getTENTENVIO();
  
  public abstract void setTENTENVIO(BigDecimal tentEnvio);
  
  public abstract EntityVO getMSDDestinatario();
  
  public abstract EntityVO getMSDMensagem();
  
  /**
   * The body is a char array, not a String, so turn it into text with new String(array); passing a
   * null array to that constructor throws NullPointerException.
   */
  public abstract char[] getMENSAGEM();
  
  public abstract void setMENSAGEM(char[] mensagem);
  
  public abstract String getTIPOENVIO();
  
  public abstract void setTIPOENVIO(String tipoEnvio);
  
  public abstract BigDecimal getMAXTENTENVIO();
  
  public abstract void setMAXTENTENVIO(BigDecimal maxTentEnvio);
  
  public abstract String getASSUNTO();
  
  public abstract void setASSUNTO(String assunto);
  
  public abstract String getMIMETYPE();
  
  public abstract void setMIMETYPE(String mimeType);
  
  public abstract void setEMAIL(String email);
  
  public abstract String getEMAIL();
  
  public abstract BigDecimal getNUANEXO();
  
  public abstract void setNUANEXO(BigDecimal nuAnexo);
  
  public abstract String getREENVIAR();
  
  public abstract void setREENVIAR(String reenviar);
  
  public abstract String getTIPODOC();
  
  public abstract void setTIPODOC(String tipoDoc);
  
  public abstract BigDecimal getCODUSU();
  
  public abstract void setCODUSU(BigDecimal codUsu);
  
  public abstract String getMSGERRO();
  
  public abstract void setMSGERRO(String msgErro);
  
  public abstract BigDecimal getCODSMTP();
  
  public abstract void setCODSMTP(BigDecimal codSmtp);
}
