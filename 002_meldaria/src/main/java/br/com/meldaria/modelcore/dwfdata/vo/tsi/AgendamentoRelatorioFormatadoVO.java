/*
 * Declares accessors for a row keyed by the BigDecimal pair NURFE and SEQUENCIA, carrying start
 * and end Timestamps and an AGENDAMENTO string. It exposes a related entity through getRelatorio,
 * which has no matching setter.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface AgendamentoRelatorioFormatadoVO extends EntityVO
{
  public void setNURFE(BigDecimal nurfe);
  public BigDecimal getNURFE();
  public void setSEQUENCIA(BigDecimal sequencia);
  public BigDecimal getSEQUENCIA();
  public void setDHINI(Timestamp dhini);
  public Timestamp getDHINI();
  public void setDHFIM(Timestamp dhfim);
  public Timestamp getDHFIM();
  public void setAGENDAMENTO(String agendamento);
  public String getAGENDAMENTO();
  /**
   * Returned as the base EntityVO, so callers cast it to reach any more specific accessors.
   */
  public EntityVO getRelatorio();
}
