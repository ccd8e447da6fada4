/*
 * Hides header fields and trims the toolbar for a dynaform whose main entity is stored through
 * setMainEntityName. getIgnoredFields reads that stored name, so the setter must run first for the
 * list to be filled. The toolbar does not depend on it and always has both the personalized filter
 * and the grid configurer turned off.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

public class LaudoHelper extends DynaformHelperAdapter
{
  /**
   * Null until setMainEntityName runs; because the constant comes first in the equals call, a null
   * name does not fail and simply yields an empty list.
   */
  private String entityName;
  
  public Collection<String> getIgnoredFields()
    throws Exception
  {
    Collection<String> ignoredFields = new ArrayList();
    if ("CabecalhoLaudo".equals(this.entityName))
    {
      ignoredFields.add("TGACLL.PESOBRUTO");
      ignoredFields.add("TGACLL.TARA");
      ignoredFields.add("TGACLL.NOTAROMANEIO");
      ignoredFields.add("TGACLL.CODPROJ");
      ignoredFields.add("TGACLL.NUAMOSTRA");
      ignoredFields.add("TGACLL.NULAUDOPAI");
      ignoredFields.add("TGACLL.SEQUENCIA");
      ignoredFields.add("TGACLL.APROVADO");
      ignoredFields.add("TGACLL.NUNOTA");
    }
    return ignoredFields;
  }
  
  public DynaformToolBarManager getToolBarManager()
    throws Exception
  {
    DynaformToolBarManager toolBar = new DynaformToolBarManager();
    toolBar.setUsePersonalizedFilter(false);
    toolBar.setUseGridConfigger(false);
    return toolBar;
  }
  
  public void setMainEntityName(String mainEntityName)
  {
    this.entityName = mainEntityName;
  }
}
