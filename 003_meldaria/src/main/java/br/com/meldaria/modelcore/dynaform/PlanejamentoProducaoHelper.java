/*
 * Configures a form by hiding the TPRMPS.DTFINMPS and TPRMPS.DTFINPED fields and turning off the
 * personalized filter in its toolbar, and keeps an entity name passed to setEntityName.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

public class PlanejamentoProducaoHelper extends DynaformHelperAdapter {

    private String entityName;
    @Override
    public Collection<String> getInvisibleFields() throws Exception {
        // A new list per call, so one caller's changes never reach another caller.
        Collection<String> ignoredFields = new ArrayList<>();
        ignoredFields.add("TPRMPS.DTFINMPS");
        ignoredFields.add("TPRMPS.DTFINPED");
        return ignoredFields;
    }

    @Override
    public DynaformToolBarManager getToolBarManager() throws Exception {
        DynaformToolBarManager toolBar = new DynaformToolBarManager();
        toolBar.setUsePersonalizedFilter(false);
        return toolBar;
    }

    public void setEntityName(String name){
       entityName=name; 
    }

}
