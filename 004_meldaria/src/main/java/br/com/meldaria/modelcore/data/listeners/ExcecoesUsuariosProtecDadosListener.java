/*
 * Clears the ProtecDataUtil cache after each insert, update or delete of a user exception, so
 * values cached there are not reused after the change; it adds no validation of its own.
 */
package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.modelcore.util.ProtecDataUtil;

public class ExcecoesUsuariosProtecDadosListener extends PersistenceEventAdapter {

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		invokeAnonymizationOfData(event);
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		invokeAnonymizationOfData(event);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		invokeAnonymizationOfData(event);
	}

	/**
	 * Null events are ignored.
	 */
	private void invokeAnonymizationOfData(PersistenceEvent event) throws Exception {
		if (event != null) {
			ProtecDataUtil.resetCache();
		}
	}

}
