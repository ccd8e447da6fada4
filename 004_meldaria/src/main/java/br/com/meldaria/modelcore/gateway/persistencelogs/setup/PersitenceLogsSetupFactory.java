/*
 * Chooses the trigger setup to run.
 */
package br.com.meldaria.modelcore.gateway.persistencelogs.setup;

import br.com.meldaria.modelcore.gateway.persistencelogs.helper.PersistenceLogsHelper;

public class PersitenceLogsSetupFactory {

	public static PersistenceLogsSetup build() throws Exception{
		return build(null);
	}

	/**
	 * A null status reads the enabled flag; creation is chosen only when status is true and the
	 * whitelist has entities, so build(true) with an empty whitelist still returns the drop setup.
	 */
	public static  PersistenceLogsSetup build(Boolean status) throws Exception {
		if(status == null){
			status = PersistenceLogsHelper.isPersistenceLogsEnabled();
		}

		if(status && PersistenceLogsHelper.getTotalEntitiesOnWhitelist() > 0) {
			return new CreateTriggersPersistenceLogs();
		}else {
			return new DropTriggersPersistenceLogs();
		}
	}
}
