/*
 * Supplies fixed settings for the TGFFIN provision form without consulting any parameter or
 * instance state. getInvisibleFields returns the same ten fields on every call, and
 * getToolBarManager returns a new toolbar on which only the copy button flag is set, to false.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Esta classe remove os campos que não tem finalidade para a provisão financeira.
 * 
 *
 */
public class ProvisaoFinanceiraDynaformHelper extends DynaformHelperAdapter {

	public ProvisaoFinanceiraDynaformHelper() {
	}

	@Override
	public Collection<String> getInvisibleFields() throws Exception {
		Collection<String> fields = new ArrayList<String>();
		fields.add("TGFFIN.VLRLIQUIDO");
		fields.add("TGFFIN.PRAZO");
		fields.add("TGFFIN.NUMTRANSF");
		fields.add("TGFFIN.NUMCONTRATO");
		fields.add("TGFFIN.DESDOBDUPL");
		fields.add("TGFFIN.PROVISAO");
		fields.add("TGFFIN.ORIGEM");
		fields.add("TGFFIN.NUNOTA");
		fields.add("TGFFIN.NUMNOTA");
		fields.add("TGFFIN.SERIENOTA");
		return fields;
	}

	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager toolBar = new DynaformToolBarManager();
		toolBar.setUseDBNavCopyButton(false);
		return toolBar;
	}
}
