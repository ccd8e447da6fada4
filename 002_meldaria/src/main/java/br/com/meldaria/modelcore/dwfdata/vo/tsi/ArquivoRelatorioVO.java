/*
 * Declares accessors for a row keyed by NURFE and SEQUENCIA, the same BigDecimal pair as
 * AgendamentoRelatorioFormatadoVO, holding a NOME and its contents as a char array.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface ArquivoRelatorioVO extends EntityVO
{
  public void setNURFE(BigDecimal nurfe);
  public BigDecimal getNURFE();
  public void setSEQUENCIA(BigDecimal sequencia);
  public BigDecimal getSEQUENCIA();
  public void setNOME(String nome);
  public String getNOME();
  public void setARQUIVO(char[] arquivo);
  public char[] getARQUIVO();
}
