/*
 * Returns a new toolbar manager with the personalized filter disabled; all other toolbar settings
 * keep their defaults.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class CadastroLivroFiscalDynaformHelper extends DynaformHelperAdapter{

	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		
		DynaformToolBarManager toolBarDynaform = new DynaformToolBarManager();
		toolBarDynaform.setUsePersonalizedFilter(false);
		
		return toolBarDynaform;
	}
	
}
