/*
 * Scheduled job that, on each tick, opens a low-priority JapeSession with timeout disabled and,
 * inside a transaction block, calls ApiBancosHelper.atualizaBoletoHibridoSemEmvPix with a freshly
 * opened JDBC session. Unlike the remessa job, it has no gating query and keeps no state between
 * ticks.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoRemessaHelper;
import br.com.meldaria.modelcore.helper.ApiBancosHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class RemessaPixAPIScheduledAction implements ScheduledAction {

	@Override
	public void onTime(ScheduledActionContext ctx) {
		setBoletoSemEmvpix();
	}

	private void setBoletoSemEmvpix() {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.setCanTimeout(false);
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			hnd.execWithTX(
					new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							JdbcWrapper jdbc = null;
							try {
								jdbc = dwfFacade.getJdbcWrapper();
								jdbc.openSession();
								// Helper failures are only printed, so they do not cancel the
								// transaction; the outer catch handles failures obtaining or
								// opening the JDBC session.
								try {
									new ApiBancosHelper();
									ApiBancosHelper.atualizaBoletoHibridoSemEmvPix(jdbc);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							} catch (Exception ex) {
								if (!(ex instanceof GeracaoRemessaHelper.DataNotFoundFilter)) {
									ex.printStackTrace();
								}
								// Rethrown under its own error code; the outer catch in
								// setBoletoSemEmvpix only prints it.
								throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "CORE_E07698", new JapeSession.CanceledTransactionException());
							} finally {
								JdbcWrapper.closeSession(jdbc);
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}
}
