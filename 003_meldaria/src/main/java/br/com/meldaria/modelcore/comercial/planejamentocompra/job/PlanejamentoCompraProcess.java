/*
 * Runs one purchase-planning calculation for a planning number and product inside a Jape session,
 * joining an open transaction or opening one. processaPlanejamento opens a JDBC session, marks the
 * planning as started in MatrizLocker, delegates to PlanejamentoCompraKIAHelper and, in finally,
 * marks it finished and closes the session. Failures are recorded on BackgroundProcess and
 * rethrown.
 */
package br.com.meldaria.modelcore.comercial.planejamentocompra.job;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.planejamentocompra.PlanejamentoCompraKIAHelper;
import br.com.meldaria.modelcore.comercial.util.MatrizLocker;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class PlanejamentoCompraProcess implements Runnable {
	
	private BigDecimal nuPlanejamento;
	private BigDecimal codProd;

	
	public PlanejamentoCompraProcess(BigDecimal nuPlanejamento, BigDecimal codProd) {
		super();
		this.nuPlanejamento = nuPlanejamento;
		this.codProd = codProd;
	}

	@Override
	public void run() {
		try {
			processar();
		} catch (Exception e) {
			final RuntimeException r = new RuntimeException();
			r.initCause(e);
			throw r;
		}

	}

	
	public void processar() throws Exception {
	
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);

			final JapeSession session = JapeSession.getCurrentSession();
			// Work joins the caller's transaction when one exists; otherwise execWithTX wraps it
			// in a new one.
			if (session.hasTransaction()) {
				processaPlanejamento();
			} else {
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {	
						//executa dentro da TX
						processaPlanejamento();
					}
				});
			}			
			
		} catch (Exception e) {
			BackgroundProcess.getInstance().setError(e);
			MGEModelException.throwMe(e);
			
		}

	}	

	private void processaPlanejamento() throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			MatrizLocker.planejamentoStarted(nuPlanejamento);
			
			PlanejamentoCompraKIAHelper planejamentoCompraKIAHelper = new PlanejamentoCompraKIAHelper(dwfEntityFacade, jdbcWrapper);
			planejamentoCompraKIAHelper.processarPlanejamento(nuPlanejamento, codProd);

		}finally {
			
			// Runs even when processing fails, so the planning is always marked finished and the
			// JDBC session closed.
			MatrizLocker.planejamentoFinished(nuPlanejamento);
			JdbcWrapper.closeSession(jdbcWrapper);
		}		

	}
}
