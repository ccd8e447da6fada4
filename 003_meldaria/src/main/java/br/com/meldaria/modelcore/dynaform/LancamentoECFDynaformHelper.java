/*
 * Builds a fresh DynaformToolBarManager for its dynaform with only the personalized filter
 * switched off; other toolbar settings keep their defaults.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class LancamentoECFDynaformHelper extends DynaformHelperAdapter
{
  public DynaformToolBarManager getToolBarManager()
    throws Exception
  {
    DynaformToolBarManager toolBarDynaform = new DynaformToolBarManager();
    toolBarDynaform.setUsePersonalizedFilter(false);
    return toolBarDynaform;
  }
}
