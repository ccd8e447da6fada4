/*
 * Builds the toolbar for the TrabalhoImpressao entity: setMainEntityName records the main entity
 * name, and getToolBarManager checks it. getInvisibleFields always returns a new empty list.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

public class TrabalhoImpressaoDynaformHelper extends DynaformHelperAdapter {

	private String entityName;

	@Override
	public Collection<String> getInvisibleFields() throws Exception {

		Collection<String> invisibleFields = new ArrayList<String>();

		return invisibleFields;
	}

	@Override
	public void setMainEntityName(String mainEntityName) {
		this.entityName = mainEntityName;
	}

	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {

		DynaformToolBarManager toolBar = new DynaformToolBarManager();

		// Only this exact entity name gets the browse-and-refresh toolbar, with add, copy, remove,
		// cancel and save turned off. Any other name, or a name that was never set, gets null, so
		// setMainEntityName must be called first.
		if ("TrabalhoImpressao".equals(this.entityName)) {
			toolBar.setUsePersonalizedFilter(true);
			toolBar.setUseGridConfigger(true);
			toolBar.setUseDBNavigator(true);
			toolBar.setUseGridPrinter(true);
			toolBar.setUseFormConfigger(true);
			toolBar.setUseDBNavNavigationButtons(true);
			toolBar.setUseDBNavAddButton(false);
			toolBar.setUseDBNavCopyButton(false);
			toolBar.setUseDBNavRemoveButton(false);
			toolBar.setUseDBNavRefreshButton(true);
			toolBar.setUseDBNavCancelButton(false);
			toolBar.setUseDBNavSaveButton(false);

			return toolBar;
		}

		return null;

	}

}
