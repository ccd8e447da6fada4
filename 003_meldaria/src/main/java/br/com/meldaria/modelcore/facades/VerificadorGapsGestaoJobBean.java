/*
 * On each schedule, opens a Jape session and a JDBC session and passes that one connection to each
 * of the three gap checks in array order. Both sessions are released in finally, and any exception
 * goes to MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.gapsgestao.GapsAgendaFinanceira;
import br.com.meldaria.modelcore.gapsgestao.GapsConciliacaoBancaria;
import br.com.meldaria.modelcore.gapsgestao.GapsFluxoCaixaSintetico;
import br.com.meldaria.modelcore.gapsgestao.VerificadorGAP;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import javax.ejb.SessionBean;

/**
 * Job behind VerificadorGapsGestaoJobLocal: runs each management-gap check (financial agenda, bank
 * reconciliation, synthetic cash flow) against one connection; a failure surfaces as MGEModelException.
 */
public abstract class VerificadorGapsGestaoJobBean implements SessionBean {

	/**
	 * Static instances are shared by every run and bean instance, so any state a check keeps
	 * carries over between schedules.
	 */
	private static final VerificadorGAP[] VERIFICADORES = { new GapsAgendaFinanceira(), new GapsConciliacaoBancaria(), new GapsFluxoCaixaSintetico() };

	public void onSchedule() throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			for (VerificadorGAP verificador : VERIFICADORES) {
				// A check that throws ends the loop, so the checks after it in the array do not
				// run on that schedule.
				verificador.verificaFrequencia(jdbc);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Runs even when a check throws, and closes the JDBC session before the Jape session
			// that was opened first.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
}
