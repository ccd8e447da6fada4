/*
 * Declares accessor pairs for a row keyed by the BigDecimal CODREL. All thirteen other columns are
 * Strings, including ORDEM, which LiberacaoLimiteVO declares as a BigDecimal.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface FormatadorRelatorioVO extends EntityVO
{
  public void setCODREL(BigDecimal codrel);
  public BigDecimal getCODREL();
  public void setNOME(String nome);
  public String getNOME();
  public void setPERSONALIZADO(String personalizado);
  public String getPERSONALIZADO();
  public void setTIPO(String tipo);
  public String getTIPO();
  public void setESCOLHIDOS(String escolhidos);
  public String getESCOLHIDOS();
  public void setORIENTACAO(String orientacao);
  public String getORIENTACAO();
  public void setRESUMO(String resumo);
  public String getRESUMO();
  public void setFILTROS(String filtros);
  public String getFILTROS();
  /**
   * ORDEM here is a String, so sorting rows by it compares text, and "10" sorts before "9".
   * Convert it to a number first if numeric order is needed.
   */
  public void setORDEM(String ordem);
  public String getORDEM();
  /**
   * LISTA1 to LISTA4 are four String slots with identical signatures.
   */
  public void setLISTA1(String lista1);
  public String getLISTA1();
  public void setLISTA2(String lista2);
  public String getLISTA2();
  public void setLISTA3(String lista3);
  public String getLISTA3();
  public void setLISTA4(String lista4);
  public String getLISTA4();
  public void setTIPOFONTE(String tipofonte);
  public String getTIPOFONTE();
}
