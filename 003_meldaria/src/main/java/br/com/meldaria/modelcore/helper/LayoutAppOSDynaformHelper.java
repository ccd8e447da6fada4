/*
 * Sets up a dynaform screen: it hides two TCSAOS fields and turns off the attachment button, grid
 * printing and personalized filter in its toolbar.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.Arrays;
import java.util.Collection;

public class LayoutAppOSDynaformHelper extends DynaformHelperAdapter {

	@Override
	public Collection<String> getInvisibleFields() throws Exception {
		return Arrays.asList("TCSAOS.NOMETAB", "TCSAOS.NUCAMPO");
	}

	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		// A new manager is built on each call, so no settings carry over between calls.
		DynaformToolBarManager toolBar = new DynaformToolBarManager();
		toolBar.setUseDBNavAttachmentButton(false);
		toolBar.setUseGridPrinter(false);
		toolBar.setUsePersonalizedFilter(false);
		
		return toolBar; 
	}

}
