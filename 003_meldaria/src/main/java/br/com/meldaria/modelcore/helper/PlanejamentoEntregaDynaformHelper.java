/*
 * Form helper that changes only the toolbar: it disables the personalized filter, the attachment
 * button and the grid printer, and leaves every other option at its default.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class PlanejamentoEntregaDynaformHelper extends DynaformHelperAdapter {

	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager toolBarManager = new DynaformToolBarManager();
		toolBarManager.setUsePersonalizedFilter(false);
		toolBarManager.setUseDBNavAttachmentButton(false);
		toolBarManager.setUseGridPrinter(false);
		return toolBarManager;
	}

}
