/*
 * Scheduled action that opens a low-priority Jape session that cannot time out and installs an
 * authentication identity. It then finds the AgendadorRemessaBancaria rows that are due and hands
 * each one to GeracaoRemessaAgendada. Each row runs inside its own execWithTX transaction with its
 * own JDBC session. A named resource lock is taken once before the loop, only when rows are due.
 * The lock and the session are released in the finally block.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoRemessaAgendada;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.ResourceLock;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.Collection;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class AgendadorRemessaScheduledAction
  implements ScheduledAction
{
  public void onTime(ScheduledActionContext ctx)
  {
    JapeSession.SessionHandle hnd = null;
    ResourceLock.LockHandle lhnd = null;
    try
    {
      hnd = JapeSession.open();
      hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
      hnd.setCanTimeout(false);
      registrarAuthenticationInfo();
      
      final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      // A row is due when ATIVA is 'S', INTERVALGERARQ is positive, and either DHULTGERARQ is null
      // or DHULTGERARQ plus INTERVALGERARQ minutes is at or before now. For example, a last run at
      // 10:00 with interval 30 becomes due from 10:30.
      FinderWrapper finder = new FinderWrapper("AgendadorRemessaBancaria", "this.ATIVA = 'S' AND this.INTERVALGERARQ > 0 AND (DHULTGERARQ IS NULL OR (addMinutes(DHULTGERARQ, INTERVALGERARQ) <= ?))", new Object[] { TimeUtils.getNow() });
      
      Collection<PersistentLocalEntity> agendamentos = dwfFacade.findByDynamicFinder(finder);
      // The lock is acquired only when there is work; if no rows are due, lhnd stays null when it
      // reaches release in the finally block.
      if (!agendamentos.isEmpty()) {
        lhnd = ResourceLock.getLock("br.com.meldaria.modelcore.financeiro.helper.GeracaoRemessaHelper.gerarArquivoRemessa");
      }
      for (final PersistentLocalEntity agendamentoEntity : agendamentos)
      {
        hnd.execWithTX(new JapeSession.TXBlock()
        {
          public void doWithTx()
            throws Exception
          {
            JdbcWrapper jdbc = null;
            try
            {
              jdbc = dwfFacade.getJdbcWrapper();
              jdbc.openSession();
              GeracaoRemessaAgendada gerador = new GeracaoRemessaAgendada();
              gerador.executarAgendamento(dwfFacade, jdbc, agendamentoEntity);
            }
            catch (Exception ex)
            {
              ex.printStackTrace();
              // Any failure in generation is printed and turned into CanceledTransactionException,
              // so this row's transaction is cancelled and the original exception is not
              // propagated.
              throw new JapeSession.CanceledTransactionException();
            }
            finally
            {
              // The JDBC session opened for this row is closed whether generation succeeds or
              // fails.
              JdbcWrapper.closeSession(jdbc);
            }
          }
        });
      }
    }
    catch (Exception e)
    {
      // Errors reaching here are only printed, so onTime never throws to the scheduler.
      e.printStackTrace();
    }
    finally
    {
      ResourceLock.release(lhnd);
      JapeSession.close(hnd);
    }
  }
  
  /**
   * Builds an AuthenticationInfo for user "SUP" with zero numeric IDs and an integer ID taken from
   * the hash of "millis:0:instanceHash". It makes that info current and stores it, and its user
   * ID, in JapeSessionContext under authInfo and usuario_logado.
   */
  private void registrarAuthenticationInfo()
  {
    StringBuffer authID = new StringBuffer();
    authID.append(System.currentTimeMillis()).append(':').append(BigDecimal.ZERO).append(':').append(hashCode());
    
    AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, Integer.valueOf(authID.toString().hashCode()));
    auth.makeCurrent();
    
    JapeSessionContext.putProperty("authInfo", auth);
    JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
  }
}
