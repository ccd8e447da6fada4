/*
 * Runs the budget planning operations as a session bean. Each public method reads JSON from a
 * ServiceContext, picks a PlanejamentoOrcamentarioHelpper by the request's resource id, delegates
 * the work, and usually writes the helper's result back as the JSON response. Every method opens a
 * JapeSession first and closes it in finally. Some methods also take a JdbcWrapper from the DWF
 * entity facade and close it before the session. From gerarMetas on, every method except
 * exportarPlanilhaOrcamentaria sends failures through throwsMGEExceptionRollingBack, which relies
 * on the context stored by setSessionContext.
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
import com.meldaria.util.SessionFile;

import java.io.File;
import java.nio.file.Files;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class PlanejamentoOrcamentarioNewSPBean extends BaseSPBean implements SessionBean {
	
	/**
	 * Gives the helper the "param" member of the body together with a JDBC wrapper from the DWF
	 * facade. Errors are wrapped by MGEModelException.throwMe without marking the transaction for
	 * rollback.
	 */
	public void carregarConfiguracoesTela(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			// With Gson, getAsJsonObject returns null when the member is absent, so a body without
			// "param" reaches the helper as a null argument.
			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");
			PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper
					.getPlanejamentoOrcamentarioHelpper(ctx.getResourceId());

			ctx.setJsonResponse(planejamentoHelpper.buscarConfiguracoesTela(param, jdbcWrapper));
			
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The wrapper is closed before the session, which is the reverse of the order in which
			// they were acquired.
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Only the param object goes to the helper; no facade or JDBC wrapper is passed.
	 */
	public void carregarPlanejamento(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");
			
			PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper
					.getPlanejamentoOrcamentarioHelpper(ctx.getResourceId());

			ctx.setJsonResponse(planejamentoHelpper.carregarPlanejamento(param));
			
		} catch (Exception e) {			
			MGEModelException.throwMe(e);
		} finally {			
			JapeSession.close(hnd);
		}
	}

	/**
	 * The resource id both selects the helper and is passed to saveRow. The returned element is
	 * converted with Gson's getAsJsonObject, which throws IllegalStateException when the result is
	 * not a JSON object. That exception is then wrapped by throwMe.
	 */
	public void saveRow(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			String resourceID = ctx.getResourceId();
			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");
					
			PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper.getPlanejamentoOrcamentarioHelpper(ctx.getResourceId());

			ctx.setJsonResponse(planejamentoHelpper.saveRow(param,resourceID,jdbc).getAsJsonObject());

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads the plural "params" member through JsonUtils and builds
	 * PlanejamentoOrcamentarioHelpperComercial directly. The resource id plays no part here. No
	 * JSON response is set.
	 */
	public void liberarReprovar(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			JsonObject params = JsonUtils.getJsonObject(ctx.getJsonRequestBody(), "params");
			
			PlanejamentoOrcamentarioHelpperComercial planejamentoHelpper = new PlanejamentoOrcamentarioHelpperComercial();

			planejamentoHelpper.liberarReprovar(params, EntityFacadeFactory.getDWFFacade());

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Runs the import through the JDBC wrapper and sets no JSON response. A failure is wrapped
	 * without marking rollback.
	 */
	public void importarPlanejamentoAnterior(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");
		
			
			PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper
					.getPlanejamentoOrcamentarioHelpper(ctx.getResourceId());


			planejamentoHelpper.importarPlanejamentoAnterior(param,jdbcWrapper);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * This is the first operation whose failure marks the container transaction rollback-only
	 * before rethrowing. As a result, writes made by the helper in this transaction are not
	 * committed.
	 */
	public void gerarMetas(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();		
			String resourceID = ctx.getResourceId();
			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");		
			
			PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper
					.getPlanejamentoOrcamentarioHelpper(resourceID);


			ctx.setJsonResponse(planejamentoHelpper.gerarMetas(param, resourceID, dwfEntityFacade));

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * The helper receives the entity facade rather than the wrapper opened above. Its result must
	 * be a JSON object, or getAsJsonObject throws and the transaction is marked for rollback.
	 */
	public void descartarAlteracoes(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			String resourceID = ctx.getResourceId();
			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");
			
			PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper
					.getPlanejamentoOrcamentarioHelpper(ctx.getResourceId());

			ctx.setJsonResponse(planejamentoHelpper.descartarAlteracoes(param, resourceID, dwfEntityFacade).getAsJsonObject());

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Same flow as descartarAlteracoes, without a JDBC wrapper. The helper's element is converted
	 * to a JSON object for the response.
	 */
	public void limparPlanejamento(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");
			String resourceID = ctx.getResourceId();
			
			PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper
					.getPlanejamentoOrcamentarioHelpper(ctx.getResourceId());

			ctx.setJsonResponse(planejamentoHelpper.limparPlanejamento(param, resourceID, dwfEntityFacade).getAsJsonObject());

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Delegates to getConfiguracoesColumns with the param object, the resource id and the facade.
	 * Any failure rolls the transaction back.
	 */
	public void carregarConfigColumns(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");
			String resourceID = ctx.getResourceId();
			
			PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper
					.getPlanejamentoOrcamentarioHelpper(ctx.getResourceId());

			ctx.setJsonResponse(planejamentoHelpper.getConfiguracoesColumns(param, resourceID, dwfEntityFacade));

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Reads the plural "params" member, unlike the "param" used by most other operations. No JSON
	 * response is written.
	 */
	public void salvarCenario(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JsonObject params = ctx.getJsonRequestBody().getAsJsonObject("params");
			
			PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper
					.getPlanejamentoOrcamentarioHelpper(ctx.getResourceId());

			planejamentoHelpper.salvarCenario(params,dwfEntityFacade);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Also reads "params". The helper's return value becomes the response unchanged.
	 */
	public void aplicarCenario(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JsonObject params = ctx.getJsonRequestBody().getAsJsonObject("params");
			
			PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper
					.getPlanejamentoOrcamentarioHelpper(ctx.getResourceId());

			ctx.setJsonResponse(planejamentoHelpper.aplicarCenario(params, dwfEntityFacade));

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Passes the resource id to the helper as a separate argument, in addition to using it to
	 * select the helper.
	 */
	public void resgatarCenario(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JsonObject params = ctx.getJsonRequestBody().getAsJsonObject("params");
			
			PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper
					.getPlanejamentoOrcamentarioHelpper(ctx.getResourceId());

			ctx.setJsonResponse(planejamentoHelpper.resgatarCenario(params, dwfEntityFacade,ctx.getResourceId()));

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Reads the singular "param" member and returns the helper's answer as the response.
	 */
	public void isSemanalOrDiaria(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JsonObject params = ctx.getJsonRequestBody().getAsJsonObject("param");
			
			PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper
					.getPlanejamentoOrcamentarioHelpper(ctx.getResourceId());

			ctx.setJsonResponse(planejamentoHelpper.isSemanalOrDiaria(params, dwfEntityFacade,ctx.getResourceId()));

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * The public name differs from the helper call: it delegates to carregarColumnsDefs.
	 */
	public void atualizaColumnsDefs(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JsonObject params = ctx.getJsonRequestBody().getAsJsonObject("param");
			
			
			PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper
					.getPlanejamentoOrcamentarioHelpper(ctx.getResourceId());

			ctx.setJsonResponse(planejamentoHelpper.carregarColumnsDefs(params, dwfEntityFacade ,ctx.getResourceId()));

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Marks the transaction for rollback before rethrowing. If setSessionContext has not run yet,
	 * context is still null, and the NullPointerException here would replace the original error.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/**
	 * Stores the container's SessionContext in the inherited context field.
	 * throwsMGEExceptionRollingBack depends on that field.
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
		
	}
	
	/**
	 * Delegates to carregarCamposSignificativos with the "param" object and the facade. Failures
	 * roll back.
	 */
	public void buscarCamposSignificativos(ServiceContext ctx) throws MGEModelException{
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			String resourceID = ctx.getResourceId();
			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");
					
			PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper.getPlanejamentoOrcamentarioHelpper(resourceID);

			ctx.setJsonResponse(planejamentoHelpper.carregarCamposSignificativos(param, dwfEntityFacade));

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Passes the whole request body rather than a "param" member, so the helper reads its own keys
	 * from the top level.
	 */
	public void importarPlanilhaOrcamentaria(ServiceContext ctx) throws MGEModelException{
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			String resourceID = ctx.getResourceId();
			JsonObject params = ctx.getJsonRequestBody();
					
			PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper.getPlanejamentoOrcamentarioHelpper(resourceID);

			ctx.setJsonResponse(planejamentoHelpper.importarPlanilhaOrcamentaria(params, dwfEntityFacade, resourceID));

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Has no catch block, so exceptions propagate as thrown and no rollback is marked. The finally
	 * block still closes the session.
	 */
	public void exportarPlanilhaOrcamentaria(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			String resourceID = ctx.getResourceId();
			JsonObject params = ctx.getJsonRequestBody();
					
			
	        // The client-supplied chaveArquivo becomes the HTTP session attribute name under which
	        // the file is stored below.
	        String chaveArquivo = JsonUtils.getString(params, "chaveArquivo");
	        File tempFolder = ctx.getTempFolder();
	  	    
			PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper.getPlanejamentoOrcamentarioHelpper(resourceID);

			File xlsxFile = planejamentoHelpper.exportarPlanilhaOrcamentaria(params, dwfEntityFacade, resourceID, tempFolder);
			 // When the helper returns null, nothing is stored and no JSON response is set.
			 if (xlsxFile != null) {
				 // the generated spreadsheet is kept in the HTTP session under the client's key for later download
				 byte[] fileContent = Files.readAllBytes(xlsxFile.toPath());
		            ctx.getHttpRequest().getSession().setAttribute(chaveArquivo, SessionFile.createSessionFile(xlsxFile.getName(), "application/x-msexcel", fileContent));		           		            		            
		            // The temporary file is deleted only after its bytes have been copied into the
		            // session, so the download no longer needs the file.
		            xlsxFile.delete();		           
		            // A fixed success message is the only response content. The file itself is
		            // retrieved later from the session by its key.
		            JsonObject json = new JsonObject();
		            json.addProperty("msgRetorno", "Planilha gerada com sucesso.");
		            ctx.setJsonResponse(json);
		           
		            
			 }
			
		} finally {
			JapeSession.close(hnd);
		}	
	}
	
	/**
	 * Passes the whole body and the facade to the helper. The resource id is used only to pick the
	 * helper.
	 */
	public void buscarConfiguracoes(ServiceContext ctx) throws MGEModelException{
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();					
			String resourceID = ctx.getResourceId();
			JsonObject param= ctx.getJsonRequestBody();
			
			PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper.getPlanejamentoOrcamentarioHelpper(resourceID);	
			ctx.setJsonResponse(planejamentoHelpper.buscarConfiguracoes(param,entityFacade));
		
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Hands the whole body, the facade and the resource id to incluirDadosImportacaoPlanilha, and
	 * returns its result. Failures roll back.
	 */
	public void incluirDadosImportacaoPlanilhaOrcamentaria(ServiceContext ctx) throws MGEModelException{
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();					
			String resourceID = ctx.getResourceId();
			JsonObject param= ctx.getJsonRequestBody();
			
			PlanejamentoOrcamentarioHelpper planejamentoHelpper = PlanejamentoOrcamentarioHelpper.getPlanejamentoOrcamentarioHelpper(resourceID);	
			ctx.setJsonResponse(planejamentoHelpper.incluirDadosImportacaoPlanilha(param,entityFacade,resourceID));
		
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
}
