/*
 * Form helper whose ignored fields depend on the main entity name passed to setMainEntityName. For
 * "ProcessoSelecao" nothing is ignored. For any other name, including no name at all, nine TRSCAN
 * fields are hidden. The toolbar only drops the personalized filter.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

public class ProcessoSelecaoDynaformHelper extends DynaformHelperAdapter {

	/**
	 * Null until setMainEntityName runs; "ProcessoSelecao".equals(null) is false, so before that
	 * call the nine fields are hidden.
	 */
	private String entityName;
	
	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager toolBarManager = new DynaformToolBarManager();
		toolBarManager.setUsePersonalizedFilter(false);
		return toolBarManager;
	}
	
	@Override
	public Collection<String> getIgnoredFields() throws Exception {
		Collection<String> fields = new ArrayList<String>();
		// Returns the new empty list, so the entity named here shows every TRSCAN field.
		if ("ProcessoSelecao".equals(entityName)) {
			return fields;
		}
		
		fields.add("TRSCAN.CODFUNC");

		fields.add("TRSCAN.CODEMP");
		fields.add("TRSCAN.DTALTER");
		fields.add("TRSCAN.CODUSU");
		
		fields.add("TRSCAN.OBSAPROV");
		fields.add("TRSCAN.DTAPROV");
		fields.add("TRSCAN.STATUS");
		
		fields.add("TRSCAN.RESULTADO");
		fields.add("TRSCAN.NOTASELECAO");
		
		return fields;
	}
	
	@Override
	public void setMainEntityName(String mainEntityName) {
		entityName = mainEntityName;
	}

}
