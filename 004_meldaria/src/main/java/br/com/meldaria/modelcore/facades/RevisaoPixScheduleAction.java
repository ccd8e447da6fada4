/*
 * A scheduled job that opens a persistence session with timeout disabled on each trigger. It first
 * revises and then cancels charges through PixComVencimentoHelper, prints any failure's stack
 * trace instead of propagating it, and closes the session in finally.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.comercial.PixComVencimentoHelper;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class RevisaoPixScheduleAction implements ScheduledAction {

	@Override
	public void onTime(ScheduledActionContext ctx) {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			PixComVencimentoHelper.revisarCobrancasComVencimento(hnd);
			PixComVencimentoHelper.cancelaCobrancasComVencimento(hnd);
		} catch (Exception e) {	e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}

	}

}
