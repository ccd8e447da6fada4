/*
 * Declares accessor pairs for a PERMISSAO string with a BigDecimal TIPOACESSO, plus CODUSU and
 * CODGRUPO, the same two BigDecimal columns that UsuarioVO declares.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface PermissaoAcessoVO extends EntityVO
{
  public void setPERMISSAO(String permissao);
  public String getPERMISSAO();
  public void setTIPOACESSO(BigDecimal tipoacesso);
  public BigDecimal getTIPOACESSO();
  public void setCODUSU(BigDecimal codusu);
  public BigDecimal getCODUSU();
  public void setCODGRUPO(BigDecimal codgrupo);
  public BigDecimal getCODGRUPO();
}
