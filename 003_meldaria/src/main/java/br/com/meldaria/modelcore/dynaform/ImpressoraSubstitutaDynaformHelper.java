/*
 * Configures the toolbar only for the ImpressoraSubstituta entity, using the name stored by
 * setMainEntityName. For any other entity, or before the name is set, getToolBarManager returns
 * null. The invisible-field list is always empty.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

public class ImpressoraSubstitutaDynaformHelper extends DynaformHelperAdapter {

    private String entityName;

    @Override
    public Collection<String> getInvisibleFields() throws Exception {
        // An empty list replaces the adapter's null.
        Collection<String> invisibleFields = new ArrayList<>();

        return invisibleFields;
    }

    @Override
    public void setMainEntityName(String mainEntityName) {
        this.entityName = mainEntityName;
    }

    @Override
    public DynaformToolBarManager getToolBarManager() throws Exception {
        DynaformToolBarManager toolBar = new DynaformToolBarManager();
        // Among the navigator buttons, navigation, remove and refresh are on, while add, copy,
        // cancel and save are off.
        if( "ImpressoraSubstituta".equals( entityName ) ) {
        	toolBar.setUsePersonalizedFilter(true);
        	toolBar.setUseGridConfigger(true);
            toolBar.setUseDBNavigator(true);
            toolBar.setUseGridPrinter(true);
            toolBar.setUseFormConfigger(true);
            toolBar.setUseDBNavNavigationButtons( true );
            toolBar.setUseDBNavAddButton( false );
            toolBar.setUseDBNavCopyButton( false );
            toolBar.setUseDBNavRemoveButton( true );
            toolBar.setUseDBNavRefreshButton( true );
            toolBar.setUseDBNavCancelButton( false );
            toolBar.setUseDBNavSaveButton( false );
            return toolBar;
        }
        return null;
    }

}
