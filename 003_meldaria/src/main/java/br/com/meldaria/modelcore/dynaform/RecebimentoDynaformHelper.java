/*
 * Fixes the TGWREC form's settings without consulting any parameter or state: four fields are
 * ignored, NOMEPARC is hidden, and getToolBarManager supplies the toolbar. Each call builds and
 * returns a new list or manager.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Esta classe remove os campos que não tem finalidade para o recebimento.
 *
 */
public class RecebimentoDynaformHelper extends DynaformHelperAdapter {

    public RecebimentoDynaformHelper() {
    }

    @Override
    public Collection<String> getIgnoredFields() throws Exception {
        Collection<String> fields = new ArrayList<String>();
        fields.add("TGWREC.STATUSCONF");
        fields.add("TGWREC.PRIORIDADE");
        fields.add("TGWREC.NUTAREFA");
        fields.add("TGWREC.CODUSU");
        return fields;
    }

    @Override
    public Collection<String> getInvisibleFields() throws Exception {
        Collection<String> fields = new ArrayList<String>();
        fields.add("TGWREC.NOMEPARC");
        return fields;
    }
    
    @Override
    public DynaformToolBarManager getToolBarManager() throws Exception {
        // A new manager is built on each call. It turns off the personalized filter, the form
        // configurator, and the save, remove, add, cancel and copy navigator buttons.
        DynaformToolBarManager toolBar = new DynaformToolBarManager();
        toolBar.setUsePersonalizedFilter(false);
        toolBar.setUseDBNavSaveButton(false);
        toolBar.setUseDBNavRemoveButton(false);
        toolBar.setUseDBNavAddButton(false);
        toolBar.setUseDBNavCancelButton(false);
        toolBar.setUseDBNavCopyButton(false);        
        toolBar.setUseFormConfigger(false);
        return toolBar;
    }
}
