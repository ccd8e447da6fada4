/*
 * Declares accessor pairs for eight String columns and two BigDecimal ones, TAMANHO and
 * ALINHAMENTO.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface RelatorioHierarquicoVO extends EntityVO
{
  public void setDESCRICAO(String descricao);
  public String getDESCRICAO();
  public void setTIPO(String tipo);
  public String getTIPO();
  public void setEXPRESSAO(String expressao);
  public String getEXPRESSAO();
  public void setTOTALIZA(String totaliza);
  public String getTOTALIZA();
  public void setLIGACAO(String ligacao);
  public String getLIGACAO();
  public void setMASCARA(String mascara);
  public String getMASCARA();
  public void setTABELAS(String tabelas);
  public String getTABELAS();
  /**
   * TAMANHO and ALINHAMENTO are BigDecimal. Reading them as int through intValue drops any
   * fraction and wraps values beyond the int range, whereas intValueExact throws instead.
   */
  public void setTAMANHO(BigDecimal tamanho);
  public BigDecimal getTAMANHO();
  public void setALINHAMENTO(BigDecimal alinhamento);
  public BigDecimal getALINHAMENTO();
  public void setZERARNAQUEBRA(String zerarnaquebra);
  public String getZERARNAQUEBRA();
}
