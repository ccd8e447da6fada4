/*
 * Adapts a ParceiroDynaformHelper to the HTML5 dynaform builder adapter. Each override forwards
 * its argument to the delegate or returns the delegate's result unchanged, so this class holds no
 * logic of its own.
 */
package br.com.meldaria.modelcore.helper.dynaform.helpers;

import br.com.meldaria.modelcore.dynaform.ParceiroDynaformHelper;
import br.com.meldaria.modelcore.helper.dynaform.Html5DynaformBuilderHelperAdapter;

import java.util.Collection;

/**
 * Classe destinada ao Helper de Dynaform do trecho Parceiro do Html5
 */
public class Html5ParceiroDynaformHelper extends Html5DynaformBuilderHelperAdapter {

    /**
     * Created once per instance, so every setter and getter call on this helper reaches the same
     * delegate object.
     */
    ParceiroDynaformHelper parcHelper = new ParceiroDynaformHelper();

    @Override
    public void setMainEntityName(String mainEntityName) {
        parcHelper.setMainEntityName(mainEntityName);
    }

    @Override
    public void setResourceID(String mainEntityName) {
        parcHelper.setResourceID(mainEntityName);
    }

    @Override
    public Collection<String> getIgnoredFields() throws Exception {
        return parcHelper.getIgnoredFields();
    }

    @Override
    public Collection<String> getInvisibleOneToManyRelations() throws Exception {
        return parcHelper.getInvisibleOneToManyRelations();
    }
}
