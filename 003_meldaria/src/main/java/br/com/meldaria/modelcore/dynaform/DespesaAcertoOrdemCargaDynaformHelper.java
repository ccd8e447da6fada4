/*
 * Hides seven TGFFIN fields and builds a toolbar without the DBNav copy button or the personalized
 * filter. Neither result depends on parameters or state, and each call returns new objects.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

public class DespesaAcertoOrdemCargaDynaformHelper extends DynaformHelperAdapter {
	
	@Override
	public Collection<String> getInvisibleFields() throws Exception {
		Collection fields = new ArrayList();

		// The seven fields are hidden unconditionally; none depends on a parameter or on the
		// logged-in user.
		fields.add("TGFFIN.VLRLIQUIDO");
		fields.add("TGFFIN.PRAZO");
		fields.add("TGFFIN.NUMTRANSF");
		fields.add("TGFFIN.PROVISAO");
		fields.add("TGFFIN.RECDESP");
		fields.add("TGFFIN.CODEMP");
		fields.add("TGFFIN.ORDEMCARGA");
		
		return fields;
	}
	
	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager toolBar = new DynaformToolBarManager();

		// Only these two toolbar flags change; the remaining buttons and configurers keep their
		// defaults.
		toolBar.setUseDBNavCopyButton(Boolean.FALSE);
		toolBar.setUsePersonalizedFilter(Boolean.FALSE);
		
		return toolBar;
	}
}
