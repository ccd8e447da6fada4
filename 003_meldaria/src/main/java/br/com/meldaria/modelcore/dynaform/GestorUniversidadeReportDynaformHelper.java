/*
 * Sets up a report form with a reduced toolbar, hides its USERID and ID fields and hides no tabs.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

public class GestorUniversidadeReportDynaformHelper extends DynaformHelperAdapter {
	
	public DynaformToolBarManager getToolBarManager() throws Exception {
		// A fresh manager is built on each call with five features switched off; the others keep
		// DynaformToolBarManager's defaults.
		DynaformToolBarManager manager = new DynaformToolBarManager();
		manager.setUsePersonalizedFilter(false);
		manager.setUseFormConfigger(false);
		manager.setUseGridPrinter(false);
		manager.setUseDBNavCopyButton(false);
		manager.setUseDBNavRefreshButton(false);
		
		return manager;
	}
	
	
	public Collection<String> getInvisibleFields() throws Exception {
		Collection<String> fields = new ArrayList<String>();
		fields.add("GESTOR_REPORT.USERID");
		fields.add("GESTOR_REPORT.ID");
		return fields;
	}

	public Collection<String> getInvisibleOneToManyRelations() throws Exception {
		// Returns an empty list rather than the adapter's null.
		Collection<String> abasOcultas = new ArrayList<String>();
		return abasOcultas;
	}

}
