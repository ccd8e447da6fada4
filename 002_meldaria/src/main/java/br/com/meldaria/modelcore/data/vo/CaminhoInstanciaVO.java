/*
 * Declares an EntityVO contract with a String codigo, a BigDecimal nivel and a BigDecimal
 * numeroInstancia, each exposed as a setter and getter pair.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface CaminhoInstanciaVO 
  extends EntityVO
{
  public abstract void setCodigo(String codigo);
  
  public abstract String getCodigo();
  
  public abstract void setNivel(BigDecimal nivel);
  
  public abstract BigDecimal getNivel();
  
  public abstract void setNumeroInstancia(BigDecimal numeroInstancia);
  
  public abstract BigDecimal getNumeroInstancia();
}
