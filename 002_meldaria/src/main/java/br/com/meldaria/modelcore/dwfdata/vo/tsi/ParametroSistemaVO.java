/*
 * Declares accessor pairs for a row identified by the String CHAVE that holds value columns of
 * several Java types side by side: LOGICO and TEXTO as String, DATA as Timestamp, and INTEIRO and
 * NUMDEC as BigDecimal. TIPO, DESCRICAO, ABA, MODULO, CLASSE and CODUSU sit alongside them.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface ParametroSistemaVO extends EntityVO
{
  public void setCHAVE(String chave);
  public String getCHAVE();
  public void setDESCRICAO(String descricao);
  public String getDESCRICAO();
  public void setTIPO(String tipo);
  public String getTIPO();
  public void setLOGICO(String logico);
  public String getLOGICO();
  public void setTEXTO(String texto);
  public String getTEXTO();
  public void setABA(String aba);
  public String getABA();
  public void setMODULO(String modulo);
  public String getMODULO();
  public void setCLASSE(String classe);
  public String getCLASSE();
  public void setDATA(Timestamp data);
  public Timestamp getDATA();
  /**
   * INTEIRO is declared as a BigDecimal, so it can carry a fractional part. intValueExact throws
   * ArithmeticException on 2.5, while intValue silently returns 2.
   */
  public void setINTEIRO(BigDecimal inteiro);
  public BigDecimal getINTEIRO();
  public void setNUMDEC(BigDecimal numdec);
  public BigDecimal getNUMDEC();
  public void setCODUSU(BigDecimal codusu);
  public BigDecimal getCODUSU();
}
