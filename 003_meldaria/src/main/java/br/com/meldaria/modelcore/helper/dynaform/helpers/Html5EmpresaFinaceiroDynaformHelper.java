/*
 * Adapts the HTML5 dynaform builder hooks to a single EmpresaFinanceiroDynaformHelper instance by
 * forwarding the main entity name to it and answering both invisible-field queries from it.
 */
package br.com.meldaria.modelcore.helper.dynaform.helpers;

import br.com.meldaria.modelcore.dynaform.EmpresaFinanceiroDynaformHelper;
import br.com.meldaria.modelcore.helper.dynaform.Html5DynaformBuilderHelperAdapter;

import java.util.Collection;

public class Html5EmpresaFinaceiroDynaformHelper extends Html5DynaformBuilderHelperAdapter {
    /**
     * Created with the adapter and shared by all three overrides, so the name given to
     * setMainEntityName reaches the same object that the two getters query.
     */
    EmpresaFinanceiroDynaformHelper empFinanHelper = new EmpresaFinanceiroDynaformHelper();

    @Override
    public void setMainEntityName(String mainEntityName) {
        empFinanHelper.setMainEntityName(mainEntityName);
    }

    @Override
    public Collection<String> getInvisibleFields() throws Exception {
        return empFinanHelper.getInvisibleFields();
    }

    @Override
    public Collection<String> getInvisibleOneToManyRelations() throws Exception {
        return empFinanHelper.getInvisibleOneToManyRelations();
    }
}
