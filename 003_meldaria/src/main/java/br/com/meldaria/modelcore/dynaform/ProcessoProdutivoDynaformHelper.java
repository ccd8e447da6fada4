/*
 * Supplies a toolbar with the personalized filter turned off, and stores an entity name given
 * through setEntityName.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class ProcessoProdutivoDynaformHelper extends DynaformHelperAdapter
{
  private String entityName;


  @Override
  public DynaformToolBarManager getToolBarManager() throws Exception
  {
    // A new manager each call; only the filter flag is set.
    DynaformToolBarManager toolBar = new DynaformToolBarManager();
    toolBar.setUsePersonalizedFilter(false);
    return toolBar;
  }

  public void setEntityName(String name)
  {
    this.entityName = name;
  }


}
