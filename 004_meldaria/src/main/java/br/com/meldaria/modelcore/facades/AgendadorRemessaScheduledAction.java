/*
 * Generates scheduled bank remittance files for active AgendadorRemessaBancaria rows whose
 * interval since the last generation has elapsed. Each row is also held to an optional start and
 * end hour. Processing takes a distributed lock, acquired only when some row is found, and runs
 * all rows on one low-priority Jape session under a SUP authentication. Each row's generation runs
 * in one transaction. A second transaction then stamps DHULTGERARQ, unless an error flag was set.
 * The finally block releases the lock and closes the session.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoRemessaAgendada;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoRemessaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ResourceLock;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.Collection;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class AgendadorRemessaScheduledAction implements ScheduledAction {

	@Override
	public void onTime(ScheduledActionContext ctx) {
		JapeSession.SessionHandle hnd = null;
		ResourceLock.LockHandle lhnd = null;
		
		try {
			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.setCanTimeout(false);
			
			registrarAuthenticationInfo();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			// A row is due when it has never generated a file or its last generation plus
			// INTERVALGERARQ minutes is at or before now. For example, a last generation at 08:00
			// with interval 30 becomes due from 08:30; rows with a zero or negative interval never
			// match.
			FinderWrapper finder = new FinderWrapper("AgendadorRemessaBancaria", 
				"this.ATIVA = 'S' AND this.INTERVALGERARQ > 0 AND (DHULTGERARQ IS NULL OR (addMinutes(DHULTGERARQ, INTERVALGERARQ) <= ?))", 
				new Object[] { TimeUtils.getNow() });
			Collection<PersistentLocalEntity> agendamentos = dwfFacade.findByDynamicFinder(finder);
			
			if (!agendamentos.isEmpty()) {
				// The lock name is tied to GeracaoRemessaHelper's generation method, so remittance
				// generation is held across the cluster while these rows are processed.
				lhnd = ResourceLock.getDistributedLock(GeracaoRemessaHelper.class.getName() + ".gerarArquivoRemessa");
			}
			
			final int now = TimeUtils.getHoraDecimal(TimeUtils.getNow()).intValue();
			
			for (final PersistentLocalEntity agendamentoEntity : agendamentos) {
				DynamicVO agendamentoVO = (DynamicVO) agendamentoEntity.getValueObject();
				
				// Null bounds leave that side of the window open. Both ends are inclusive, since
				// only now below HRINICIALREM or above HRFINALREM skips the row.
				if ((agendamentoVO.asBigDecimal("HRINICIALREM") != null && now < agendamentoVO.asBigDecimal("HRINICIALREM").intValue()) ||
					(agendamentoVO.asBigDecimal("HRFINALREM") != null && now > agendamentoVO.asBigDecimal("HRFINALREM").intValue())) {
					continue;
				}
				
				// A one-element array lets the anonymous transaction block set a flag that is read
				// after execWithTX.
				final boolean[] error = new boolean[1];
				
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						JdbcWrapper jdbc = null;
						
						try {
					        jdbc = dwfFacade.getJdbcWrapper();
					        // Generation uses its own JDBC session, closed in the finally block.
					        jdbc.openSession();
							
							GeracaoRemessaAgendada gerador = new GeracaoRemessaAgendada();
							gerador.executarAgendamento(dwfFacade, jdbc, agendamentoEntity);
						} catch (Exception ex) {
							// Any exception cancels the transaction through
							// CanceledTransactionException, but DataNotFoundFilter is not printed
							// and does not set the error flag.
							if (!(ex instanceof GeracaoRemessaHelper.DataNotFoundFilter)) {
								ex.printStackTrace();
								error[0] = true;
							}
							
							throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, 
								"CORE_E02449",
								new JapeSession.CanceledTransactionException());
						} finally {
				            JdbcWrapper.closeSession(jdbc);
						}
					}
				});
				
				// The flag stays false after a successful run or a DataNotFoundFilter one, and in
				// those cases DHULTGERARQ is set in a separate transaction.
				if (!error[0]) {
					hnd.execWithTX(new JapeSession.TXBlock() {
						
						@Override
						public void doWithTx() throws Exception {
							DynamicVO agendamentoVO = (DynamicVO) agendamentoEntity.getValueObject();
							// The stamp uses the current time, not the time passed to the finder.
							agendamentoVO.setProperty("DHULTGERARQ", TimeUtils.getNow());
							agendamentoEntity.setValueObject((EntityVO) agendamentoVO);
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ResourceLock.release(lhnd);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds an ID string from the current millis, zero and this object's hash, and passes that
	 * string's hash code as the numeric argument of the SUP authentication. The authentication is
	 * then made current and published in the session context as authInfo and usuario_logado.
	 */
	private void registrarAuthenticationInfo() {
        final StringBuffer authID = new StringBuffer();
        authID.append(System.currentTimeMillis()).append(':');
        authID.append(BigDecimal.ZERO).append(':');
        authID.append(this.hashCode());

        AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, new Integer(authID.toString().hashCode()));
        auth.makeCurrent();
        
        JapeSessionContext.putProperty("authInfo", auth);
        JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
    }

}
