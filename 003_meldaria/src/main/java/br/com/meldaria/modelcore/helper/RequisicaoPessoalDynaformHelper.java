/*
 * Form helper that only disables the personalized filter on the toolbar; all other toolbar options
 * keep their defaults.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class RequisicaoPessoalDynaformHelper extends DynaformHelperAdapter {

	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {

		DynaformToolBarManager toolBarManager = new DynaformToolBarManager();
		toolBarManager.setUsePersonalizedFilter(false);
		return toolBarManager;
	}

}
