/*
 * Configures the financial freight screen over TGFFIN with a fixed list of columns to ignore.
 * CODPROJ is added to that list only when the application profile reports isJivaW. The toolbar has
 * grid, filter and navigation buttons turned off, along with the add, remove, refresh, copy, save
 * and cancel buttons, so records can't be added, removed or saved from it.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Implementação Dynaform Helper da tela Financeiro Frete (TGFFIN)
 */
@SuppressWarnings("deprecation")
public class FinanceiroFreteDynaformHelper extends DynaformHelperAdapter {

    @Override
    public Collection<String> getIgnoredFields() throws Exception {

        // Names are TABLE.COLUMN strings. A new list is built on each call, so changes a caller
        // makes to one result never reach the next.
        Collection<String> fields = new ArrayList<String>();
        fields.add("TGFFIN.CODEMPBAIXA");
        
        // The profile is checked on every call, so CODPROJ follows the current profile rather than
        // a value fixed when the class loaded.
        if (ApplicationProfileManager.getInstance().isJivaW()) {
            fields.add("TGFFIN.CODPROJ");
        }
        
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

    /**
     * Desabilita botões da barra de ferramentas, como os de grade e
     * navegação.
     */
    @Override
    public DynaformToolBarManager getToolBarManager() throws Exception {

        // A fresh manager is built per call. Each setter below switches off one button group; any
        // option not set keeps the manager's own default.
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
