/*
 * Reacts to inserts, updates and deletes of a record that carries NUPCA and CODPROD by handing a
 * PlanejamentoCompraProcess for that pair to BackgroundProcess. All three after-event hooks go
 * through processarPlanejamento. That method returns at once unless the session flag is set.
 * Otherwise it builds a DefaultProcessInfo from the current time, the authenticated user and the
 * session's transaction state, then submits the process. A JDBC session from the DWF facade is
 * opened around the submission and closed in finally.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.planejamentocompra.job.PlanejamentoCompraProcess;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.DefaultProcessInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.UIDGenerator;

import java.sql.Timestamp;

/**
 * Insere uma tarefa na BackgroundProcess para o reprocessamento
 * do planejamento de compras quando um pedido complementar sobre o planejamento é inserido, alterado ou removido
 * 
 * Só processa caso exista o parâmetro br.com.meldaria.planejamento.pedido.reprocessar= true no JapeSession. 
 * 
 *
 */
public class PedidosComplementaresListener extends PersistenceEventAdapter {
	
	
	public void afterUpdate(PersistenceEvent event) throws Exception {
		processarPlanejamento((DynamicVO) event.getVo());
	}

	public void afterInsert(PersistenceEvent event) throws Exception{
		processarPlanejamento((DynamicVO) event.getVo());
	}

	public void afterDelete(PersistenceEvent event) throws Exception{
		processarPlanejamento((DynamicVO) event.getVo());

	}

	public void processarPlanejamento(DynamicVO vo) throws Exception {
		// The flag defaults to false, so unless it is set on the JapeSession no process is
		// submitted and no JDBC session is opened.
		if(!JapeSession.getPropertyAsBoolean("br.com.meldaria.planejamento.pedido.reprocessar", false)){
			return;
		}
		
		JdbcWrapper jdbc = null;
		try{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			jdbc.openSession();
			
			DefaultProcessInfo infoProcess = new DefaultProcessInfo();

			infoProcess.setDtInicial(new Timestamp(System.currentTimeMillis()));
			infoProcess.setDtProcessamento(new Timestamp(System.currentTimeMillis()));
			infoProcess.setUserId(AuthenticationInfo.getCurrent().getUserID());
			infoProcess.setNomeUsu(AuthenticationInfo.getCurrent().getName());
			infoProcess.setType("PLANEJAMENTO_COMPRA_LISTENER");
			// Records whether the caller was inside a transaction at the moment of submission,
			// read from the current JapeSession.
			infoProcess.setHasTransaction(JapeSession.getCurrentSession().hasTransaction());

			// Each call passes its own upper-cased unique id, so repeated events for the same
			// NUPCA and CODPROD are submitted under distinct ids.
			String idProc = UIDGenerator.getNextID().toUpperCase();

			BackgroundProcess.getInstance().addProcess(new PlanejamentoCompraProcess(vo.asBigDecimal("NUPCA"), vo.asBigDecimal("CODPROD")), infoProcess, "PLANEJAMENTO_COMPRA", idProc);
		}finally{
			// Runs whether building the info or addProcess succeeds or throws, so the session
			// opened above is handed back to closeSession in both cases.
			JdbcWrapper.closeSession(jdbc);
		}
			
	}

	
}
