/*
 * Makes TEF monitoring audit rows insert-only. Inserts are allowed only when the session flag
 * br.com.meldaria.mge.tef.monitoria is true (default 'N'), and each update or delete is rejected
 * with a registered error.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.modelcore.dwfdata.listeners.HierarquiaListener;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class MonitoriaTefListener extends HierarquiaListener {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// Unless the session carries that flag, the insert is refused.
		if (!JapeSession.getPropertyAsBoolean("br.com.meldaria.mge.tef.monitoria", "N")) {
			throw (Exception) SKError.registry(TSLevel.ERROR, null, new Exception(
					"Registro de auditoria não pode ser inserido por essa rotina!"));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, null, new Exception(
				"Registro de auditoria não pode ser alterado!"));
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, null, new Exception(
				"Registro de auditoria não pode ser excluído!"));
	}
}
