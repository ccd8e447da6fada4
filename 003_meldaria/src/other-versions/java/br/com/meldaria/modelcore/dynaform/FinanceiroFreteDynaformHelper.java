/*
 * Trims a TGFFIN form. A fixed list of 24 TGFFIN fields is left out. The toolbar is built with
 * grid configuration, grid printing, the personalized filter and seven navigator button settings
 * turned off.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

public class FinanceiroFreteDynaformHelper extends DynaformHelperAdapter {

	public FinanceiroFreteDynaformHelper() {
	}

    @Override
    public Collection<String> getIgnoredFields()
        throws Exception
    {
    	// The list is rebuilt on each call and does not depend on the resource ID, the entity or
    	// any parameter.
    	Collection<String> fields = new ArrayList<String>();
        fields.add("TGFFIN.CODEMPBAIXA");
        fields.add("TGFFIN.CODPROJ");
        fields.add("TGFFIN.DESCALINEACHEQDEV");
        fields.add("TGFFIN.DHTIPOPER");
        fields.add("TGFFIN.DTCONTAB");
        fields.add("TGFFIN.DTCONTABBAIXA");
        fields.add("TGFFIN.DTNEGFILTER");
        fields.add("TGFFIN.DTVENCINIC");
        fields.add("TGFFIN.MOSTRARENEG");
        fields.add("TGFFIN.M2");
        fields.add("TGFFIN.NUAPONTA");
        fields.add("TGFFIN.NUBCO");
        fields.add("TGFFIN.NUMBOR");
        fields.add("TGFFIN.NUMOS");
        fields.add("TGFFIN.PRAZO");
        fields.add("TGFFIN.RATEADO");
        fields.add("TGFFIN.RECDESPFILTER");
        fields.add("TGFFIN.VLRDESCEMBUT");
        fields.add("TGFFIN.VLRJUROCALC");
        fields.add("TGFFIN.VLRMULTACALC");
        fields.add("TGFFIN.VLRPROV");
        fields.add("TGFFIN.VLRTOTALCALC");
        fields.add("TGFFIN.VLRTROCO");
        fields.add("TGFFIN.VLRLIQUIDO");
        return fields;
    }

	public DynaformToolBarManager getToolBarManager()
			throws Exception {
		// Only the features set here change. Form configuration and the navigator itself keep the
		// manager's defaults.
		DynaformToolBarManager dynToolBar = new DynaformToolBarManager();
		dynToolBar.setUseGridConfigger(false);
		dynToolBar.setUseGridPrinter(false);	
		dynToolBar.setUsePersonalizedFilter(false);
		dynToolBar.setUseDBNavNavigationButtons(false);
		dynToolBar.setUseDBNavAddButton(false);
		dynToolBar.setUseDBNavRemoveButton(false);		
		dynToolBar.setUseDBNavRefreshButton(false);
		dynToolBar.setUseDBNavCopyButton(false);
		dynToolBar.setUseDBNavSaveButton(false);
		dynToolBar.setUseDBNavCancelButton(false);		
		return dynToolBar;
	}
}
