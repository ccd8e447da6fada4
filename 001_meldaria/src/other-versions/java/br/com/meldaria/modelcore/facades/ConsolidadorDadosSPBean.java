/*
 * Service bean for data consolidations that shares the InfoConsolidacao registry and
 * ConsolidadorDadosHelper with the scheduled action. It reports in-progress consolidations as JSON
 * and starts one immediately in the background. It also invalidates a consolidation by code and
 * asks the consolidation scheduler to refresh a job whose uid is that code.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.acaoagendada.SchedulerNames;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.ConsolidadorDadosHelper;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.cuckoo.core.SchedulerRuntime;
import org.jdom.Element;

public class ConsolidadorDadosSPBean extends BaseSPBean implements SessionBean{

	private static final long serialVersionUID = 4189942228942437237L;

	protected SessionContext context;
	
	/**
	 * Serialises the registry's list with Gson under a result property, so this response is JSON
	 * rather than XML.
	 */
	public void getInfoConsolidacoesEmAndamento(ServiceContext ctx) throws MGEModelException{
		
		try{
			List<ConsolidadorDadosHelper.InfoExecucaoConsolidacao> info = ConsolidadorDadosHelper.InfoConsolidacao.getinstance().getInfoConsolidacoes();
			
			JsonObject response = new JsonObject();
			response.add("result", new Gson().toJsonTree(info));

			ctx.setJsonResponse(response);
			
		}catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		
	}
	
	/**
	 * The consolidation row is loaded in the caller's session, then processing is queued as an
	 * asynchronous task and the method returns without waiting. Errors before queueing, such as a
	 * missing row, propagate unwrapped because there is no catch.
	 */
	public void executarAgora(ServiceContext ctx) throws Exception{
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			final int codConsolidacao = XMLUtils.getRequiredAttributeAsBigDecimal(param, "consolidacao").intValue();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			final DynamicVO consolidacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConsolidadorDados", codConsolidacao);
			
			AsyncAction.AsyncTask t = new AsyncAction.AsyncTask("ConsolidadorDadosSP.executarAgora", true, true);
			
			t.setTaskBody(new Runnable() {
				
				@Override
				public void run() {
					// The task opens its own session because the outer one is closed in finally,
					// possibly before the task starts. It then follows the scheduled action:
					// register, process, remove, or record the error.
					JapeSession.SessionHandle hnd = null;
					try {
						hnd = JapeSession.open();
						hnd.setCanTimeout(false);
						ConsolidadorDadosHelper.InfoConsolidacao.getinstance().putConfig(codConsolidacao, new ConsolidadorDadosHelper.InfoExecucaoConsolidacao(consolidacaoVO));
						ConsolidadorDadosHelper consolidadorDadosHelper = new ConsolidadorDadosHelper(consolidacaoVO);
						consolidadorDadosHelper.processConsolidacao();
						ConsolidadorDadosHelper.InfoConsolidacao.getinstance().removeConfig(codConsolidacao);
					} catch (Exception e) {
						e.printStackTrace();
						ConsolidadorDadosHelper.InfoConsolidacao.getinstance().putError(codConsolidacao, e);
						System.out.println(String.format("%s (CODCONSOLIDACAO %s) %s", ConsolidadorDadosScheduleAction.class.getName(), codConsolidacao, e.getMessage()));
					}finally {
						JapeSession.close(hnd);
					}
					
				}
			});
			
			AsyncAction.addTask(t);
		}finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Invalidates the CODCONSOLIDACAO code in the registry, converted to long. Failures are
	 * wrapped by MGEModelException.throwMe, and both the Jape and JDBC sessions are closed in
	 * finally.
	 */
	public void invalidarConsolidacao(ServiceContext ctx) throws MGEModelException{
		JapeSession.SessionHandle hnd = null; 
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codConfig = XMLUtils.getRequiredAttributeAsBigDecimal(param, "CODCONSOLIDACAO");
			ConsolidadorDadosHelper.InfoConsolidacao.getinstance().invalidate(codConfig.longValue());
		}catch (Exception e) {
			MGEModelException.throwMe(e);
		}finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * No session is opened; the code goes as a string job id to the registered consolidation
	 * scheduler.
	 */
	public void refreshJob(ServiceContext ctx) throws Exception{
		Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
		String codConsolidacao = XMLUtils.getRequiredAttributeAsString(param, "CODCONSOLIDACAO");
		SchedulerRuntime.getRegisteredScheduler(SchedulerNames.MELDARIA_CONSOLIDADOR_DADOS_SCHEDULER.getName()).refreshJob(codConsolidacao);
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		
	}

	/**
	 * The only callback here with an effect: keeps the container's context in the protected field.
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
		
	}

}
