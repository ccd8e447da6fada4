/*
 * Scheduled job that settles Venda Mais sales automatically. When the enabling parameter is on, it
 * registers a system authentication and then finds due automatic BVM schedules. Each schedule
 * whose config has isBaixaAutomatica set to S is settled through VendaMaisHelper and then
 * rescheduled in its own transaction. Errors are printed, not propagated.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.VendaMaisHelper;
import br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;
import org.jdom.Element;

public class AgendadorBaixaConciliacaoVendaMais implements ScheduledAction{

	@Override
	public void onTime(ScheduledActionContext ctx) {
		Collection<DynamicVO> agendamentosVO = null;
		try {
			// When the parameter is off, the run does nothing and no authentication is registered.
			if (MGECoreParameter.getParameterAsBoolean("fin.habilitar.servico.venda.mais")) {
				// The authentication is made current before querying so that the finder and the
				// settling helper run as a logged-in user.
				registrarAuthenticationInfo();
				agendamentosVO = getAgendamentosVO();
				for (DynamicVO agendamentoTarefaVO : agendamentosVO) {
					Element config = AgendamentoTarefaHelper.getConfigAgendamento(agendamentoTarefaVO);
					String isBaixaAutomatica = XMLUtils.getAttributeAsString(config,"isBaixaAutomatica");
					if("S".equals(isBaixaAutomatica)){
						VendaMaisHelper.baixaVendaMais(config);
						// Rescheduling happens only after the settlement returns. An exception
						// there jumps to the outer catch and skips the remaining schedules, and
						// schedules without S are never rescheduled here.
						agendarProximoDisparo(agendamentoTarefaVO);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Obtem os agendamentos do Venda Mais
     */
	private Collection<DynamicVO> getAgendamentosVO() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Timestamp dtAtual = new Timestamp(System.currentTimeMillis());
		StringBuffer whereBuf = new StringBuffer();
		// A null ATIVO counts as active. The last run must be null or later than now, the next run
		// must be at or before now, and TIPOEXEC must be A. Both placeholders are bound to the
		// same instant.
		whereBuf.append(" nullValue(this.ATIVO,'S') = 'S' AND this.TIPOAGE = 'BVM' AND (this.DHULTEXEC IS NULL OR this.DHULTEXEC > ?)");
		whereBuf.append(" AND (this.DHPROXEXEC <= ? ) AND this.TIPOEXEC = 'A' ");
		FinderWrapper finder = new FinderWrapper("AgendamentoTarefa", whereBuf.toString());
		finder.setFinderArguments(new Object[] { dtAtual, dtAtual});
		Collection<DynamicVO> agendamentosVO = dwfFacade.findByDynamicFinderAsVO(finder);
		return agendamentosVO;
	}
	
    /**
     * Agenda o proximo disparo
     */
    private void agendarProximoDisparo(final DynamicVO agendamentoTarefaVO) {
    	// Each schedule gets its own session and transaction, and a failure here is printed and
    	// swallowed, so the loop goes on to the next schedule.
    	JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    //Agendando o proximo disparo para automatico
                    AgendamentoTarefaHelper.agendaProximoDisparo(agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO"), "BVM");
                }});
        } catch (Exception e) {
			e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
			hnd = null;
        }
    }	
	
    private void registrarAuthenticationInfo() {
    	StringBuffer authID = new StringBuffer();
		// The ID text is millis:0:hash, e.g. "123:0:456", and its String hashCode becomes the
		// integer passed to AuthenticationInfo as user SUP with zero IDs.
		authID.append(System.currentTimeMillis()).append(':').append(BigDecimal.ZERO).append(':').append(this.hashCode());
		AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, new Integer(authID.toString().hashCode()));
		auth.makeCurrent();
		// Both session properties are set so that code reading authInfo or usuario_logado from the
		// session context sees this system user.
		JapeSessionContext.putProperty("authInfo", auth);
		JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
	}	
}
