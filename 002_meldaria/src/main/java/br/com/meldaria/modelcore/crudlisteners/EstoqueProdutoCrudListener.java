/*
 * Passes the finder given to the beforeFind callback to EstoqueHelpper.doBeforeFind. No other
 * callback is overridden here.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

public class EstoqueProdutoCrudListener extends CRUDServiceListenerAdapter {

    @Override
    public void beforeFind(final FinderWrapper finder) throws Exception {
        EstoqueHelpper.doBeforeFind(finder);
    }

}
