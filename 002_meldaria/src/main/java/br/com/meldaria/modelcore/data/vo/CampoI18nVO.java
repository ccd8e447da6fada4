/*
 * Declares an EntityVO contract pairing a texto with a nome, a nomeTabela and a locale, all held
 * as Strings, each with a setter and getter.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

public abstract interface CampoI18nVO 
  extends EntityVO
{
  public abstract void setTexto(String texto);
  
  public abstract String getTexto();
  
  public abstract void setNome(String nome);
  
  public abstract String getNome();
  
  public abstract void setNomeTabela(String nomeTabela);
  
  public abstract String getNomeTabela();
  
  public abstract void setLocale(String locale);
  
  public abstract String getLocale();
}
