/*
 * Declares three accessor pairs: the String columns CONF and FORM, and the BigDecimal CODUSU that
 * UsuarioVO also declares.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface ConfiguracaoUsuarioVO extends EntityVO
{
  public void setCONF(String conf);
  public String getCONF();
  public void setFORM(String form);
  public String getFORM();
  public void setCODUSU(BigDecimal codusu);
  public BigDecimal getCODUSU();
}
