/*
 * Adjusts this form in two independent ways. It disables the form configurer on a new toolbar
 * manager and hides the single field TGFLIV.INFO.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

public class AgendamentoLivDynaformHelper extends DynaformHelperAdapter {
	
	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager dynToolBar = new DynaformToolBarManager();

		dynToolBar.setUseFormConfigger(Boolean.FALSE);

		return dynToolBar;
	}

	@Override
	public Collection<String> getInvisibleFields() throws Exception {
		Collection fields = new ArrayList();

		fields.add("TGFLIV.INFO");

		return fields;
	}

}
