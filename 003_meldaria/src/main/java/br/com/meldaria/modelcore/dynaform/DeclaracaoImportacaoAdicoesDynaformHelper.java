/*
 * Returns a toolbar manager with six features switched off: personalized filter, grid configurer,
 * grid printer, form configurer, DBNav navigation buttons and DBNav copy button.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class DeclaracaoImportacaoAdicoesDynaformHelper extends DynaformHelperAdapter {

	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager toolBar = new DynaformToolBarManager();		

		toolBar.setUsePersonalizedFilter(Boolean.FALSE);
		toolBar.setUseGridConfigger(Boolean.FALSE);
		toolBar.setUseGridPrinter(Boolean.FALSE);
		toolBar.setUseFormConfigger(Boolean.FALSE);
		// The navigation and copy buttons are disabled here, while the DBNav remove button keeps
		// its default.
		toolBar.setUseDBNavNavigationButtons(Boolean.FALSE);
		toolBar.setUseDBNavCopyButton(Boolean.FALSE);

		return toolBar;
	}
}
