/*
 * Runs the scheduled sending of MDFe batches when the MDFe licence check passes. onSchedule reads
 * the due "AMD" row from AgendamentoTarefa and sets up a SUP authentication and service context.
 * MDFeHelper then fills two lists, notes awaiting authorization and notes in contingency, and each
 * list gets its own helper call. The row's next run is written last, in its own transaction,
 * through the nested AgendamentoConfig. The finally block undoes the context set up here and
 * closes the JDBC and Jape sessions.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.mdfe.MDFeHelper;
import br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AgendadorEnvioMDFeJobBean implements SessionBean{

	private SessionContext ctx;

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		// nothing to do
		}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		// nothing to do
		}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		// nothing to do
		}

	/**
	 * Both early returns below still pass through the finally block, with whatever of hnd, jdbc
	 * and sctx was set by then.
	 */
	public void onSchedule() throws Exception {
		 JapeSession.SessionHandle hnd = null;
		 JdbcWrapper jdbc = null;
		 ServiceContext sctx = null;
		 Timestamp dtAtual = new Timestamp(System.currentTimeMillis());
		 
		 try{
			 //Não executar o scheduler caso o módulo mdfe não esteja habilitado
			 if (!MDFeHelper.possuiLicensaMDFe()){
				 return;
			 }
			 
			 hnd = JapeSession.open();
			 EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			 jdbc = dwfEntityFacade.getJdbcWrapper();
			 
	         // A row is due when it is of the AMD type, active or unflagged, its next run has
	         // come, its last recorded run is before now and any end date lies in the future. For
	         // example, at 10:00 a row with DHPROXEXEC 09:59, DHEXECUCAO 09:50 and no DHULTEXEC
	         // matches, but DHPROXEXEC 10:05 does not.
	         StringBuffer whereBuf = new StringBuffer();
	         whereBuf.append(" this.TIPOAGE = ? "); 
	         whereBuf.append(" AND (this.ATIVO IS NULL OR this.ATIVO = 'S') ");
	         whereBuf.append(" AND (this.DHEXECUCAO IS NULL OR this.DHEXECUCAO < ?) ");
	         whereBuf.append(" AND (this.DHPROXEXEC <= ? ) ");
	         whereBuf.append(" AND (this.DHULTEXEC IS NULL OR  this.DHULTEXEC > ? ) ");
	         Collection<DynamicVO> agendamentosTarefa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("AgendamentoTarefa",whereBuf.toString(),new Object[] { AgendamentoConfig.TIPO_AGENDAMENTO, dtAtual, dtAtual, dtAtual }));

	         if (agendamentosTarefa.isEmpty()){
	        	 return;
	         }

	         // Only the first matching row is used, and only its key is kept for the rescheduling
	         // step.
	         DynamicVO agendamentoTarefaVO = agendamentosTarefa.iterator().next();
	         AgendamentoConfig agendamentoConfig = new AgendamentoConfig(agendamentoTarefaVO);

	         // Inicia o ServiceContext
	         AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, 0);
	         // The SUP authentication is made current and attached to a new ServiceContext before
	         // the helper calls, which run under it.
	         auth.makeCurrent();
	         sctx = new ServiceContext(null);
	         sctx.setAutentication(auth);
	         sctx.makeCurrent();
	         SPBeanUtils.setupContext(sctx);

	         Collection<DynamicVO> notasAguardAutorizacao = new ArrayList<DynamicVO>();
	         Collection<DynamicVO> notasContingencia = new ArrayList<DynamicVO>();
	         
	         MDFeHelper helper = MDFeHelper.build();
	         // The helper fills both lists passed in, sorting the pending notes into contingency
	         // and awaiting-authorization groups.
	         helper.buscaContingenciaMDFe(dwfEntityFacade, notasContingencia, notasAguardAutorizacao);
	         
	         // Each helper step has its own try, so a failure in one still lets the other step and
	         // the rescheduling run.
	         try {
	         	if (!notasAguardAutorizacao.isEmpty()){
	        		helper.buscaProcessamentoLote(notasAguardAutorizacao, false);
	        	}
			} catch (Exception e) {}

	         try {
	        	if(!notasContingencia.isEmpty()){
	        		helper.gerarLotes(notasContingencia, false);
	        	}
			} catch (Exception e) {
			}
	         // Reached only if nothing before it threw outside the two inner try blocks, so a
	         // failure in the finder or context setup leaves the row's dates unchanged.
	         agendarProximaExecucao(dwfEntityFacade, dtAtual, agendamentoConfig);
		 }catch (Exception e) {
			 e.printStackTrace();
		 }finally{
			 if ( sctx != null){
                sctx.unregistry();
			 }
			 
			 AuthenticationInfo.unregistry();
             JdbcWrapper.closeSession(jdbc);
             JapeSession.close(hnd);
		 }
	}

	/**
	 * Opens a separate Jape session so the date update commits in its own transaction, independent
	 * of the batch work above; the session is closed even if the update fails.
	 */
	private void agendarProximaExecucao(final EntityFacade dwfFacade, final Timestamp dtAtual, final AgendamentoConfig agendConfig) throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    agendConfig.agendarProximaExecucao(dwfFacade, dtAtual);
                }
            });
        } finally {
            JapeSession.close(hnd);
        }
    }
	
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}
	
	/**
	 * Holds the primary key of the chosen AgendamentoTarefa row (NUAGENDAMENTO, the AMD type and
	 * SEQUENCIA) so the row can be reloaded inside the new transaction.
	 */
	private static class AgendamentoConfig {

        public static final String TIPO_AGENDAMENTO = "AMD";

        private BigDecimal nuAgendamento;
        private BigDecimal sequencia;

        public AgendamentoConfig(DynamicVO vo) throws Exception {
            this.nuAgendamento = vo.asBigDecimal("NUAGENDAMENTO");
            this.sequencia = vo.asBigDecimal("SEQUENCIA");
        }

        /**
         * Reloads the entity by its key, asks AgendamentoTarefaHelper for the next fire time from
         * the row and the given run time, and stores both values back on the entity.
         */
        public void agendarProximaExecucao(EntityFacade dwfEntityFacade, Timestamp ultimaExecucao) throws Exception {
            PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("AgendamentoTarefa", new Object[] { nuAgendamento, TIPO_AGENDAMENTO, sequencia });
            DynamicVO vo = (DynamicVO) entity.getValueObject();

            Timestamp proximaExecucao = AgendamentoTarefaHelper.getProximoDisparo(vo, ultimaExecucao);

            // DHEXECUCAO receives the time captured when onSchedule began, not the end of the run,
            // so the finder's "DHEXECUCAO < now" test passes on any later run.
            vo.setProperty("DHEXECUCAO", ultimaExecucao);
            vo.setProperty("DHPROXEXEC", proximaExecucao);

            entity.setValueObject((EntityVO) vo);
        }

    }

}
