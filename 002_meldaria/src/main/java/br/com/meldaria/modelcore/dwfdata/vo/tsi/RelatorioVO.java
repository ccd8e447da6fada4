/*
 * Declares accessors for a row with a BigDecimal NURFE, the same column type as ArquivoRelatorioVO
 * and AgendamentoRelatorioFormatadoVO. CONFIG, a char array, has a getter but no setter here, as
 * do FORMATO and TIPO.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public interface RelatorioVO extends EntityVO
{
  /**
   * Returns a raw Collection, so its elements come back as Object and callers must cast them. The
   * interface does not state their element type.
   */
  public Collection getArquivoRelatorio();
  public BigDecimal getCODUSU();
  public char[] getCONFIG();
  public String getDESCRICAO();
  public Timestamp getDHALTER();
  public String getDSNAME();
  public String getFORMATO();
  public BigDecimal getNURFE();
  public String getTIPO();
  public void setCODUSU(BigDecimal codusu);
  public void setDESCRICAO(String descricao);
  public void setDHALTER(Timestamp dhalter);
  public void setDSNAME();
  public void setNURFE(BigDecimal nurfe);
}
