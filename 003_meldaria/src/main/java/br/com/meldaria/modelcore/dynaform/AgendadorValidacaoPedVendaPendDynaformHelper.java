/*
 * Shapes the form through three overrides, each building a new object per call. TGFTAG.TIPOEXEC is
 * both hidden and ignored, TGFTAG.CODEMP is only ignored, and the toolbar has its form configurer
 * switched off.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

public class AgendadorValidacaoPedVendaPendDynaformHelper extends DynaformHelperAdapter
{
	@Override
	public Collection<String> getInvisibleFields() throws Exception
	{

		Collection fields = new ArrayList();

		fields.add("TGFTAG.TIPOEXEC");

		return fields;

	}
	
	@Override
	public Collection<String> getIgnoredFields() throws Exception {
		Collection fields = new ArrayList();
		
		// CODEMP appears only in this ignored list, so unlike TIPOEXEC it is not also returned by
		// getInvisibleFields.
		fields.add("TGFTAG.CODEMP");
		fields.add("TGFTAG.TIPOEXEC");
		
		return fields;
	}
	
	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception
	{
		// Only the form configurer flag is set; every other toolbar setting keeps the
		// DynaformToolBarManager default.
		DynaformToolBarManager toolBar = new DynaformToolBarManager();

		toolBar.setUseFormConfigger(Boolean.FALSE);

		return toolBar;
	}
	
}
