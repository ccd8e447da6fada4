/*
 * After a task, closes the current Jape session unless the broker call was direct; in that case
 * the session stays open.
 */
package br.com.meldaria.servicebroker;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.ws.HttpServiceBroker;

public class CleanupTask implements Runnable {

	@Override
	public void run() {
		
		if (HttpServiceBroker.isDirectCall())
			return;

		if (JapeSession.hasCurrentSession()) {
			JapeSession.getCurrentSession();
			JapeSession.closeNow();
		}
	}

}
