package br.com.meldaria.modelcore.helper;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

/**
 * Helper de tela dinâmica que desabilita o configurador de formulário e o filtro personalizado na barra de ferramentas.
 *
 */
public class NoFilterAndNoFormConfigerDynaformHelper extends DynaformHelperAdapter {
	
	/**
	 * Returns a new manager on each call with the form configurator and personalized filter turned
	 * off. All other toolbar settings keep their defaults.
	 */
	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager manager = new DynaformToolBarManager();
		manager.setUseFormConfigger(false);
		manager.setUsePersonalizedFilter(false);
		return manager;
	}

}
