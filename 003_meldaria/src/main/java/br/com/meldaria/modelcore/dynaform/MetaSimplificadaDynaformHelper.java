/*
 * Gives its dynaform a stripped toolbar: a new manager on each call with the copy button, form
 * configurer, grid configurer, grid printer and personalized filter all switched off.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class MetaSimplificadaDynaformHelper extends DynaformHelperAdapter
{
  public DynaformToolBarManager getToolBarManager()
    throws Exception
  {
    DynaformToolBarManager toolBarManager = new DynaformToolBarManager();
    toolBarManager.setUseDBNavCopyButton(false);
    toolBarManager.setUseFormConfigger(false);
    toolBarManager.setUseGridConfigger(false);
    toolBarManager.setUseGridPrinter(false);
    toolBarManager.setUsePersonalizedFilter(false);
    return toolBarManager;
  }
}
