/*
 * Leaves all filtering to NegociacaoPreVendaUtils.buildRegrasFinderNegociacao, which receives the
 * finder before each query runs and can change it.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.NegociacaoPreVendaUtils;

public class ParceiroProspectFinderListener implements FinderListener {

	@Override
	public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
		NegociacaoPreVendaUtils.buildRegrasFinderNegociacao(finder);
	}

}
