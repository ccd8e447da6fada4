/*
 * Returns a toolbar that keeps the record-remove button on while switching off grid and form
 * configuration, grid printing, the personalized filter, and the navigation, add, refresh, copy
 * and attachment buttons.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class PopUpVendaPOSDynaformHelper extends DynaformHelperAdapter
{
  @Override
  public DynaformToolBarManager getToolBarManager()
    throws Exception
  {
    DynaformToolBarManager toolBar = new DynaformToolBarManager();
    // The only option set to true here.
    toolBar.setUseDBNavRemoveButton(true);

    toolBar.setUseGridConfigger(false);
    toolBar.setUseGridPrinter(false);
    toolBar.setUsePersonalizedFilter(false);
    toolBar.setUseFormConfigger(false);

    toolBar.setUseDBNavNavigationButtons(false);
    toolBar.setUseDBNavAddButton(false);
    toolBar.setUseDBNavRefreshButton(false);
    toolBar.setUseDBNavCopyButton(false);
    toolBar.setUseDBNavAttachmentButton(false);
    return toolBar;
  }

}
