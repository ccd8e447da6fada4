/*
 * Service endpoints for predictions. Each method decodes the request body from the ServiceContext
 * into JSON, reads values kept under a "$" key inside named fields, and passes them to Prediction,
 * PredictionUtils, ExecutionGroup or SASComm. Methods that need persistence open a JapeSession and
 * borrow a JdbcWrapper from the core entity facade, then release both in a finally block, so each
 * request owns its own session. Those wrapped methods print and swallow any exception.
 * createGroup, getAvailableVariables, getProductsVars and resyncProducts run unwrapped, so a
 * failure there reaches the caller.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.labs.previsao.Prediction;
import br.com.meldaria.modelcore.labs.previsao.PredictionUtils;
import br.com.meldaria.modelcore.labs.previsao.execution.ExecutionGroup;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;

import javax.ejb.SessionBean;

public class PrevisaoSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	public void setPredictions(ServiceContext ctx) throws MGEModelException {

		JsonObject requestBody = Json2XMLParser.elementToJson(ctx.getRequestBody());
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			JsonArray executions = requestBody.get("executions").getAsJsonArray();

			// Each entry of executions is an object whose "$" field holds a number. For example
			// [{"$":5},{"$":7}] schedules 5 and then 7, in array order.
			for (JsonElement exec : executions) {
				BigDecimal prediction = exec.getAsJsonObject().get("$").getAsBigDecimal();

				PredictionUtils.addPredictionToSchedule(hnd, prediction);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void postTest(ServiceContext ctx) throws MGEModelException {

		JsonObject requestBody = Json2XMLParser.elementToJson(ctx.getRequestBody());
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			// Disabling the timeout keeps the session open for however long Prediction.postTest
			// takes; the other endpoints here leave the default.
			hnd.setCanTimeout(false);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			Prediction.postTest(hnd, jdbc, requestBody);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void addPredictions(ServiceContext ctx) throws MGEModelException {

		JsonObject requestBody = Json2XMLParser.elementToJson(ctx.getRequestBody());
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			// persistExecutions stores what the body describes and returns a list of numbers. Each
			// number is then scheduled the same way setPredictions schedules caller-supplied ones.
			ArrayList<BigDecimal> executions = Prediction.persistExecutions(jdbc, requestBody);

			for (BigDecimal execution : executions) {
				PredictionUtils.addPredictionToSchedule(hnd, execution);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	public void getPredictions(ServiceContext ctx) throws MGEModelException {

		JsonObject requestBody = Json2XMLParser.elementToJson(ctx.getRequestBody());
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			// The remote path joins the SASComm client id with the "diretorio" value; client C and
			// directory D give "train/C/D/".
			String codparc = SASComm.getPatternInfo().getClientId();
			String formatedDate = requestBody.get("diretorio").getAsJsonObject().get("$").getAsString();

			// The count is read twice for the same directory, once with the flag false and once
			// with it true, and passed as numProds and numProdsFixo. The response returned by
			// doGetTrain is not used here.
			Integer numProds = PredictionUtils.getPredictionsNumber(jdbc, formatedDate, false);
			Integer numProdsFixo = PredictionUtils.getPredictionsNumber(jdbc, formatedDate, true);

			Prediction.doGetTrain(hnd, "train/" + codparc + "/" + formatedDate + "/", 1, numProds, numProdsFixo);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void createGroup(ServiceContext ctx) throws MGEModelException {

		JsonObject requestBody = Json2XMLParser.elementToJson(ctx.getRequestBody());

		// codgrupo and nomegrupo are required: Gson's get returns null for a missing field and the
		// chained call then throws. descrgrupo is optional and stays null when absent.
		BigDecimal codgrupo = requestBody.get("codgrupo").getAsJsonObject().get("$").getAsBigDecimal();
		String nomegrupo = requestBody.get("nomegrupo").getAsJsonObject().get("$").getAsString();
		String descrgrupo = null;
		if(requestBody.has("descrgrupo"))
			descrgrupo = requestBody.get("descrgrupo").getAsJsonObject().get("$").getAsString();

		new ExecutionGroup(codgrupo, nomegrupo, descrgrupo).persistData();
		
		// The response is always an empty JSON object, and it is set only after persistData
		// returns without throwing.
		JsonObject json = new JsonObject();
		
		ctx.setJsonResponse(InspetorUtils.getGson().toJsonTree(json).getAsJsonObject());
	}

	public void getAvailableVariables(ServiceContext ctx) throws MGEModelException {

		JsonObject requestBody = Json2XMLParser.elementToJson(ctx.getRequestBody());

		String codparc = SASComm.getPatternInfo().getClientId();
		String tipo = requestBody.get("tipo").getAsJsonObject().get("$").getAsString();
		
		JsonObject json = new JsonObject();

		// The lookup path is "vars/<client id>/<tipo>", and the returned array is sent back under
		// "variaveis".
		JsonArray response = Prediction.doGetAvailableVariables("vars/" + codparc + "/" + tipo);
		
		json.add("variaveis", response);
		
		ctx.setJsonResponse(InspetorUtils.getGson().toJsonTree(json).getAsJsonObject());
	}

	public void getProductsFromGroup(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			// The body is parsed inside the try here, so a malformed request is printed and
			// swallowed like any other failure, and no response is set.
			JsonObject requestBody = Json2XMLParser.elementToJson(ctx.getRequestBody());

			BigDecimal codgrupo = requestBody.get("codgrupo").getAsJsonObject().get("$").getAsBigDecimal();

			JsonArray codprods = Prediction.getProductsFromGroup(jdbc, codgrupo);

			JsonObject json = new JsonObject();
			
			json.add("produtos", codprods);
			
			ctx.setJsonResponse(InspetorUtils.getGson().toJsonTree(json).getAsJsonObject());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void getProductsVars(ServiceContext ctx) throws MGEModelException {

		JsonObject requestBody = Json2XMLParser.elementToJson(ctx.getRequestBody());

		// The "tipo" field must be present, otherwise the chained call throws before any response
		// is built.
		requestBody.get("tipo").getAsJsonObject().get("$").getAsString();

		JsonObject json = new JsonObject();
		// Unlike the other endpoints, the empty result is turned into an XML element named
		// "response" and set as the body element's content, not passed to setJsonResponse.
		ctx.getBodyElement().setContent(Json2XMLParser.jsonToElement("response", json));
	}

	public void resyncProducts(ServiceContext ctx) throws MGEModelException {
		String codparc = SASComm.getPatternInfo().getClientId();

		JsonObject requestBody = Json2XMLParser.elementToJson(ctx.getRequestBody());

		String diretorio = requestBody.get("diretorio").getAsJsonObject().get("$").getAsString();

		// No Jape session is opened: the client id and "diretorio" go straight to
		// Prediction.resyncProducts, the same call the scheduled data job makes on a conflict
		// reply.
		Prediction.resyncProducts(codparc, diretorio);
	}

}
