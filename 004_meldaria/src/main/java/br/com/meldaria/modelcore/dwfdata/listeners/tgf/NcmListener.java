/*
 * Forbids deleting NCM records: every delete is rejected with registered error CORE_E06443. Its
 * message tells the user to set an end-of-validity date earlier than today instead.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class NcmListener extends PersistenceEventAdapter {
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		throw SKError.registry(TSLevel.ERROR, "CORE_E06443", new IllegalStateException(
				"Este NCM não pode ser excluído! Caso deseje desativá-lo favor inserir DATA FIM DE VIGÊNCIA menor que a data atual."));
	}
}
