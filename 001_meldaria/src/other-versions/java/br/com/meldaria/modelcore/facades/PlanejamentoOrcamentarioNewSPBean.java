/*
 * Serves the planning screen's remote calls. Every public service method opens a JapeSession and
 * closes it in finally, closing any JdbcWrapper it took just before that. Most read a JSON object
 * from the request body and pass it, with the DWF entity facade or a JdbcWrapper, to a helper
 * picked by the request's resource ID, then set the helper's result as the JSON response. Failures
 * go through MGEModelException.throwMe. From gerarMetas on, the catch also marks the container
 * transaction rollback-only via throwsMGEExceptionRollingBack, which depends on the context stored
 * by setSessionContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.PlanejamentoOrcamentarioHelpper;
import br.com.meldaria.modelcore.util.PlanejamentoOrcamentarioHelpperComercial;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class PlanejamentoOrcamentarioNewSPBean extends BaseSPBean implements SessionBean {
    public PlanejamentoOrcamentarioNewSPBean() {
    }
    
    /**
     * Returns the screen configuration, which the helper reads through a JdbcWrapper taken from
     * the DWF facade. A missing "param" member makes Gson's getAsJsonObject return null, and that
     * null is passed on to the helper.
     */
    public void carregarConfiguracoesTela(ServiceContext ctx) throws MGEModelException{
    	SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
        	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        	jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        	JsonObject param = ctx.getJsonRequestBody().getAsJsonObject( "param" );
        	PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper.getPlanejamentoOrcamentarioHelpper(ctx.getResourceId());
        	ctx.setJsonResponse(planejamentoHelpper.buscarConfiguracoesTela(param, jdbcWrapper));
        } catch ( Exception e ) {
            MGEModelException.throwMe( e );
        } finally {
        	JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }
    }
    
    /**
     * Loads the planning data from "param" alone; no facade or JdbcWrapper is fetched here, so the
     * helper gets only the JSON object and the session scope.
     */
    public void carregarPlanejamento(ServiceContext ctx) throws MGEModelException{
    	SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
        	JsonObject param = ctx.getJsonRequestBody().getAsJsonObject( "param" );
        	PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper.getPlanejamentoOrcamentarioHelpper(ctx.getResourceId());
        	ctx.setJsonResponse(planejamentoHelpper.carregarPlanejamento(param));
        } catch ( Exception e ) {
            MGEModelException.throwMe( e );
        } finally {
            JapeSession.close(hnd);
        }
    }
    
    /**
     * Saves one row: the helper gets the params, the resource ID and a JdbcWrapper. Its result is
     * converted with getAsJsonObject before being sent, and Gson throws IllegalStateException if
     * that result is not a JSON object.
     */
    public void saveRow(ServiceContext ctx) throws MGEModelException{
    	SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        	jdbc = dwfEntityFacade.getJdbcWrapper();
        	String resourceID = ctx.getResourceId();
        	JsonObject param = ctx.getJsonRequestBody().getAsJsonObject( "param" );
        	PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper.getPlanejamentoOrcamentarioHelpper(ctx.getResourceId());
        	ctx.setJsonResponse(planejamentoHelpper.saveRow(param, resourceID, jdbc).getAsJsonObject());
        } catch ( Exception e ) {
            // Unlike the methods from gerarMetas on, this path does not call setRollbackOnly
            // before rethrowing.
            MGEModelException.throwMe( e );
        } finally {
        	JdbcWrapper.closeSession( jdbc );
            JapeSession.close(hnd);
        }
    }
    
    /**
     * Hands the "params" member, read through JsonUtils, to a
     * PlanejamentoOrcamentarioHelpperComercial that is created directly rather than looked up by
     * resource ID; no JSON response is set.
     */
    public void liberarReprovar(ServiceContext ctx) throws MGEModelException{
    	SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
        	JsonObject params = JsonUtils.getJsonObject( ctx.getJsonRequestBody(), "params" );
        	PlanejamentoOrcamentarioHelpperComercial planejamentoHelpper = new PlanejamentoOrcamentarioHelpperComercial();
        	planejamentoHelpper.liberarReprovar(params, EntityFacadeFactory.getDWFFacade());
        } catch ( Exception e ) {
            MGEModelException.throwMe( e );
        } finally {
            JapeSession.close(hnd);
        }
    }
    
    /**
     * Passes "param" and a JdbcWrapper to the helper and sets no response, so the caller sees only
     * success or an exception.
     */
    public void importarPlanejamentoAnterior(ServiceContext ctx) throws MGEModelException {
    	SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			
        	JsonObject param = ctx.getJsonRequestBody().getAsJsonObject( "param" );
        	PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper.getPlanejamentoOrcamentarioHelpper(ctx.getResourceId());
        	planejamentoHelpper.importarPlanejamentoAnterior(param, jdbcWrapper);
        } catch ( Exception e ) {
            MGEModelException.throwMe( e );
        } finally {
        	JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }
    }
    
    /**
     * First method whose catch marks the transaction rollback-only. The helper receives the
     * params, the resource ID and the DWF facade, and its result becomes the response.
     */
    public void gerarMetas(ServiceContext ctx) throws MGEModelException {
    	SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();			
        	String resourceID = ctx.getResourceId();			
        	JsonObject param = ctx.getJsonRequestBody().getAsJsonObject( "param" );
        	PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper.getPlanejamentoOrcamentarioHelpper(resourceID);
        	ctx.setJsonResponse(planejamentoHelpper.gerarMetas(param, resourceID, dwfEntityFacade));
        } catch ( Exception e ) {
        	throwsMGEExceptionRollingBack(e);
        } finally {
        	JapeSession.close(hnd);
        }
    }
    
    /**
     * Calls the helper with params, resource ID and the DWF facade and sends its result converted
     * by getAsJsonObject; on failure the transaction is marked rollback-only before the exception
     * leaves.
     */
    public void descartarAlteracoes(ServiceContext ctx) throws MGEModelException {
    	SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        	String resourceID = ctx.getResourceId();
        	JsonObject param = ctx.getJsonRequestBody().getAsJsonObject( "param" );
        	PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper.getPlanejamentoOrcamentarioHelpper(ctx.getResourceId());        	
        	ctx.setJsonResponse(planejamentoHelpper.descartarAlteracoes(param, resourceID, dwfEntityFacade).getAsJsonObject());
        } catch ( Exception e ) {
        	throwsMGEExceptionRollingBack(e);
        } finally {
        	JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }
    }
    
    /**
     * Same shape as descartarAlteracoes without a JdbcWrapper: params, resource ID and facade go
     * to the helper, and the result is sent as a JSON object.
     */
    public void limparPlanejamento(ServiceContext ctx) throws MGEModelException {
    	SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        	JsonObject param = ctx.getJsonRequestBody().getAsJsonObject( "param" );
        	String resourceID = ctx.getResourceId();
        	PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper.getPlanejamentoOrcamentarioHelpper(ctx.getResourceId());        	
        	ctx.setJsonResponse(planejamentoHelpper.limparPlanejamento(param, resourceID, dwfEntityFacade).getAsJsonObject());
        } catch ( Exception e ) {
        	throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }
    
    /**
     * The response is the helper's column configuration, built from params, resource ID and
     * facade; errors roll back like the neighbouring methods.
     */
    public void carregarConfigColumns(ServiceContext ctx) throws MGEModelException {
    	SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        	JsonObject param = ctx.getJsonRequestBody().getAsJsonObject( "param" );
        	String resourceID = ctx.getResourceId();
        	PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper.getPlanejamentoOrcamentarioHelpper(ctx.getResourceId());        	
        	ctx.setJsonResponse(planejamentoHelpper.getConfiguracoesColumns(param, resourceID, dwfEntityFacade));
        } catch ( Exception e ) {
        	throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }
    
    /**
     * The cenario methods read "params", not "param", so clients must send their payload under
     * that key; a missing key gives the helper null. This one sets no response.
     */
    public void salvarCenario(ServiceContext ctx) throws MGEModelException {
    	SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();			
        	JsonObject params = ctx.getJsonRequestBody().getAsJsonObject( "params" );
        	PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper.getPlanejamentoOrcamentarioHelpper(ctx.getResourceId());        	
        	planejamentoHelpper.salvarCenario(params, dwfEntityFacade);
        } catch ( Exception e ) {
        	throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }
    
    /**
     * Sends back whatever the helper's aplicarCenario returns; a failure marks the transaction
     * rollback-only.
     */
    public void aplicarCenario(ServiceContext ctx) throws MGEModelException {
    	SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();			
        	JsonObject params = ctx.getJsonRequestBody().getAsJsonObject( "params" );
        	PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper.getPlanejamentoOrcamentarioHelpper(ctx.getResourceId());        	
        	ctx.setJsonResponse(planejamentoHelpper.aplicarCenario(params, dwfEntityFacade));
        } catch ( Exception e ) {
        	throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }
    
    /**
     * Unlike the other cenario calls, the helper also receives the resource ID here, as the third
     * argument.
     */
    public void resgatarCenario(ServiceContext ctx) throws MGEModelException {
    	SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();			
        	JsonObject params = ctx.getJsonRequestBody().getAsJsonObject( "params" );
        	PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper.getPlanejamentoOrcamentarioHelpper(ctx.getResourceId());        	
        	ctx.setJsonResponse(planejamentoHelpper.resgatarCenario(params, dwfEntityFacade, ctx.getResourceId()));
        } catch ( Exception e ) {
        	throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

	/**
	 * Marks the container-managed transaction for rollback and then rethrows through throwMe.
	 * setRollbackOnly comes first so the mark is in place before control leaves. It needs the
	 * context field to be set, which setSessionContext does when the container creates the
	 * instance.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
    
    /**
     * Overrides the inherited method and does not call super; it stores the context in the field
     * that throwsMGEExceptionRollingBack reads.
     */
    @Override
	public void setSessionContext(SessionContext context) throws EJBException, RemoteException {
		this.context = context;
	}
}
