/*
 * Builds the toolbar configuration for a dynamic form screen. It starts from a new
 * DynaformToolBarManager and switches off the personalized filter, the copy, refresh, attachment
 * and navigation buttons, the grid and form configurators and the grid printer.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class ImagemAlternativaDynaformHelper extends DynaformHelperAdapter {

    @Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		// Every option the screen uses is set on this fresh instance. Any option left untouched
		// keeps whatever default the manager gives it.
		DynaformToolBarManager toolBarManager = new DynaformToolBarManager();

		//FILTRO
		toolBarManager.setUsePersonalizedFilter(false);

		// TOOLBAR

		toolBarManager.setUseDBNavCopyButton(false);
		toolBarManager.setUseDBNavRefreshButton(false);
		toolBarManager.setUseDBNavAttachmentButton(false);

		// CONFIGURADOR
		toolBarManager.setUseGridConfigger(false);

		toolBarManager.setUseDBNavNavigationButtons(false);

		//Formategador
		toolBarManager.setUseFormConfigger(false);

		// Cross Grid 
		toolBarManager.setUseGridPrinter(false);

		return toolBarManager;
	}
}
