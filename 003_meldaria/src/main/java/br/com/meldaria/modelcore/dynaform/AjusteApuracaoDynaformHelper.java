/*
 * Returns a new toolbar manager whose personalized filter is switched off, leaving all other
 * toolbar settings at their defaults.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class AjusteApuracaoDynaformHelper extends DynaformHelperAdapter 
{

	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager toolbarDynaform = new DynaformToolBarManager();
		toolbarDynaform.setUsePersonalizedFilter(Boolean.FALSE);
		return toolbarDynaform;
	}

}
