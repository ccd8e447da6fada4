/*
 * Supplies a toolbar manager with the form configurer switched off and every other setting left at
 * the DynaformToolBarManager defaults.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class AgendamentoCTBZDynaformHelper extends DynaformHelperAdapter {

	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager dynToolBar = new DynaformToolBarManager();
		
		dynToolBar.setUseFormConfigger(Boolean.FALSE);
		
		return dynToolBar;
	}
}
