/*
 * Returns a new toolbar manager on each call with the personalized filter disabled, leaving the
 * other toolbar options untouched.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class LancamentosTotaisDynaformHelper extends DynaformHelperAdapter {

	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager toolbar = new DynaformToolBarManager();
		toolbar.setUsePersonalizedFilter(false);
		return toolbar;
	}
}
