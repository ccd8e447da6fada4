/*
 * Gives the AnuncioVagas form a toolbar with personalized filters turned off; everything else is
 * inherited from DynaformHelperAdapter.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class AnuncioVagasDynaformHelper extends DynaformHelperAdapter {

	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager toolBarManager = new DynaformToolBarManager();
		toolBarManager.setUsePersonalizedFilter(false);
		return toolBarManager;
	}

}
