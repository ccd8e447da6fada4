/*
 * Supplies the dynaform with a toolbar manager built fresh on each call, with only its
 * personalized filter option set, to false.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class ControleVeiculoDynaformHelper extends DynaformHelperAdapter {

	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager toolBarManager = new DynaformToolBarManager();
		toolBarManager.setUsePersonalizedFilter(false);
		return toolBarManager;
	}
}
