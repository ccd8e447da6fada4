/*
 * Finder listener whose beforeExecute hook has an empty body, so any finder it is attached to runs
 * with exactly the criteria it was given.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;

public class OrdemDespachoFinderListener implements FinderListener {
    @Override
    public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
    }
}
