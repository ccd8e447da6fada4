/*
 * Returns ten TGFLOC field names to ignore only when the profile is not JivaW and parameter
 * com.utiliza.planejamento.producao.estoque.minimo is false; otherwise the list is empty.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

public class LocaisDynaformHelper extends DynaformHelperAdapter
{
  public Collection<String> getIgnoredFields()
    throws Exception
  {
    Collection<String> fields = new ArrayList();
    // Both conditions must hold. When isJivaW() is true, && short-circuits and the parameter is
    // never read; otherwise its value is cast to Boolean and unboxed.
    if (!ApplicationProfileManager.getInstance().isJivaW()
        && !((Boolean)MGECoreParameter.getParameter("com.utiliza.planejamento.producao.estoque.minimo")).booleanValue())
    {
      fields.add("TGFLOC.DIASPRODUCAO");
      fields.add("TGFLOC.CAPACIDADEPRODUCAO");
      fields.add("TGFLOC.SEGUNDA");
      fields.add("TGFLOC.TERCA");
      fields.add("TGFLOC.QUARTA");
      fields.add("TGFLOC.QUINTA");
      fields.add("TGFLOC.SEXTA");
      fields.add("TGFLOC.SABADO");
      fields.add("TGFLOC.DOMINGO");
      fields.add("TGFLOC.CODPARC");
    }
    return fields;
  }
}
