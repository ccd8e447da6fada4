/*
 * Serves each custom data load by handing the finder to a new ParallelDatasetLoader and returning
 * its collection. The other listener callbacks stay as the adapter defines them.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import java.util.Collection;

public class DefaultParallelDataSetCrudListener extends CRUDServiceListenerAdapter implements
        ParallelableDataSetLoader {

    public Collection loadCustomData(final FinderWrapper finder) throws Exception {
        return new ParallelDatasetLoader().loadData(finder);
    }

}
