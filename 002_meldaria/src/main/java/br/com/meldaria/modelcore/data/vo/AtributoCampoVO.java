/*
 * Declares an EntityVO contract holding a nome, a BigDecimal numeroCampo and a String valor.
 * CampoVO.getAtributos(String) returns instances of this type.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface AtributoCampoVO 
  extends EntityVO
{
  public abstract void setNome(String nome);
  
  public abstract String getNome();
  
  public abstract void setNumeroCampo(BigDecimal numeroCampo);
  
  public abstract BigDecimal getNumeroCampo();
  
  public abstract void setValor(String valor);
  
  public abstract String getValor();
}
