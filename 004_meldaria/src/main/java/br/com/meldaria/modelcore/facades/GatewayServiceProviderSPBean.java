/*
 * Session bean implementing the gateway services. Most methods follow one pattern: build a worker,
 * init it with the JSON request body, call execute, then copy the worker's response into the
 * context. Any exception is rewrapped by MGEModelException.throwMe. getAmbienteInfo instead
 * answers directly from BaseHelper environment data, and logAlteracoesTabelas first validates that
 * the call is allowed before it queries persistence logs. The nested GatewaySave and GatewayFind
 * classes supply concrete versions of the generic save and find workers; GatewayFind passes
 * criteria and entity names through unchanged.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.gateway.exception.CodparcIsNullException;
import br.com.meldaria.modelcore.gateway.exception.EnablePersistenceLogsParamException;
import br.com.meldaria.modelcore.gateway.exception.EntidadeNotNullException;
import br.com.meldaria.modelcore.gateway.exception.RequestMustBeThroughGatewayException;
import br.com.meldaria.modelcore.gateway.exception.UuidDBIsNullException;
import br.com.meldaria.modelcore.gateway.persistencelogs.dto.LogFinderDTO;
import br.com.meldaria.modelcore.gateway.persistencelogs.helper.PersistenceLogsHelper;
import br.com.meldaria.modelcore.gateway.priceList.helper.PriceListHelper;
import br.com.meldaria.modelcore.gateway.service.CustomerCredit;
import br.com.meldaria.modelcore.gateway.service.FindOrders;
import br.com.meldaria.modelcore.gateway.service.GatewayGenericFind;
import br.com.meldaria.modelcore.gateway.service.GatewayGenericSave;
import br.com.meldaria.modelcore.gateway.service.GatewayGenericSaveHierarquico;
import br.com.meldaria.modelcore.gateway.service.GatewaySaveOrder;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.BaseHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionBean;

public class GatewayServiceProviderSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	public void find(ServiceContext ctx) throws MGEModelException {
		try {
			
			GatewayFind gatewayFind = new GatewayFind();
			JsonObject requestBody = ctx.getJsonRequestBody();
			gatewayFind.init(requestBody);
			gatewayFind.execute();
			ctx.setJsonResponse(gatewayFind.getResponse());
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	public void save(ServiceContext ctx) throws MGEModelException {
		try {
			
			GatewaySave gatewaySave = new GatewaySave();
			JsonObject requestBody = ctx.getJsonRequestBody();
			gatewaySave.init(requestBody);
			gatewaySave.execute();
			ctx.setJsonResponse(gatewaySave.getResponse());
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	
	/**
	 * Same flow as save, but uses the hierarchical generic save worker.
	 */
	public void saveAll(ServiceContext ctx) throws MGEModelException {
		try {
			
			GatewayGenericSaveHierarquico gatewaySave = new GatewayGenericSaveHierarquico();
			JsonObject requestBody = ctx.getJsonRequestBody();
			gatewaySave.init(requestBody);
			gatewaySave.execute();
			ctx.setJsonResponse(gatewaySave.getResponse());
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	/**
	 * The price-list and customer-credit workers receive the whole context and no response is set
	 * here, so any output has to come from the worker through ctx.
	 */
	public void getPriceList(ServiceContext ctx) throws MGEModelException{
		try {
			PriceListHelper priceListHelper = new PriceListHelper();
			priceListHelper.init(ctx);
			priceListHelper.execute();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	};
	
	public void getCustomerCredit(ServiceContext ctx) throws MGEModelException{
		try {
			CustomerCredit customerCredit = new CustomerCredit();
			customerCredit.init(ctx);
			customerCredit.execute();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	};
	
	/**
	 * Declares Exception, but failures inside are still rewrapped by MGEModelException.throwMe.
	 */
	public void findOrders(ServiceContext ctx) throws Exception{
		try {
			FindOrders findOrders = new FindOrders();
			JsonObject requestBody = ctx.getJsonRequestBody();
			findOrders.init(requestBody);
			findOrders.execute();
			ctx.setJsonResponse(findOrders.getResponse());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	public void saveOrders(ServiceContext ctx) throws MGEModelException {
		try {
			
			GatewaySaveOrder gatewaySave = new GatewaySaveOrder();
			JsonObject requestBody = ctx.getJsonRequestBody();
			gatewaySave.init(requestBody);
			// Unlike the other workers, execute here also receives the context.
			gatewaySave.execute(ctx);
			ctx.setJsonResponse(gatewaySave.getResponse());
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	public void getAmbienteInfo(ServiceContext ctx) throws MGEModelException {
		String uuidDB = BaseHelper.getUuidDB();
		String codparc = BaseHelper.getCodParc();
		
		String error = !StringUtils.isEmpty(uuidDB) && !StringUtils.isEmpty(codparc)  ? "" : "Erro ao ler informações do Ambiente.";
		
		// Each missing value raises its own registered error: CORE_E07892 for the database UUID
		// and CORE_E07893 for codparc.
		if (StringUtils.isEmpty(uuidDB))
			throw (UuidDBIsNullException) SKError.registry(TSLevel.ERROR, "CORE_E07892", new UuidDBIsNullException());
		

		if (StringUtils.isEmpty(codparc))
			throw (CodparcIsNullException) SKError.registry(TSLevel.ERROR, "CORE_E07893", new CodparcIsNullException());
		
		JsonObject body = new JsonObject();
		body.addProperty("codparc", codparc);
		body.addProperty("uuidDB", uuidDB);
		body.addProperty("error", error);
		// The application type comes from BaseHelper, not from getTipoAplicacao below.
		body.addProperty("tipoAplicacao", BaseHelper.getTipoAplicacao());
		ctx.setJsonResponse(body.getAsJsonObject());
	}
	
	public void logAlteracoesTabelas(ServiceContext ctx) throws MGEModelException {
		try {
			// Only the two listed validation failures are caught here; for the gateway-only case
			// the message is replaced before rewrapping.
			PersistenceLogsHelper.validateRequest();
		} catch (RequestMustBeThroughGatewayException e) {
			 e.setMessage("Esse servico e de uso exclusivo do Gateway Nimbus.");
			 MGEModelException.throwMe(e);
		} catch (EnablePersistenceLogsParamException e) {
			 MGEModelException.throwMe(e);
		}
		
		try {
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
			// The request body is mapped directly onto LogFinderDTO, with dates parsed using the
			// pattern set on the Gson builder.
			LogFinderDTO logFinder = gson.fromJson(ctx.getJsonRequestBody().getAsJsonObject(), LogFinderDTO.class);
			
			try {
				String body = gson.toJson(PersistenceLogsHelper.findLogsByDateAndEntities(logFinder));
				// The result is serialized with the same Gson and converted back to a JsonObject,
				// so dates in the response use the same pattern.
				JsonObject jsonObject = JsonUtils.convertStringToJsonObject(body);
				ctx.setJsonResponse(jsonObject);
			} catch (EntidadeNotNullException e) {
				// A request naming no entity gets status 0 and a message instead of an exception.
				ctx.setStatus(0);
				ctx.setStatusMessage("Ao menos uma Entidade deve ser informada.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		

		
	}
	
	/**
	 * Maps an environment code to a Portuguese label, for example "PROD" gives "PRODUCAO"; any
	 * other code gives null.
	 */
	public String getTipoAplicacao(String tipo) {
		Map<String, String> tipos = new HashMap<String, String>();
		
		tipos.put("TEST", "TESTE");
		tipos.put("PROD", "PRODUCAO");
		tipos.put("TRAINING", "TREINAMENTO");
		
		return tipos.get(tipo);
	}

	/**
	 * Adds nothing to GatewayGenericSave and relies entirely on its behavior.
	 */
	public class GatewaySave extends GatewayGenericSave {
		
	}	
	
	public class GatewayFind extends GatewayGenericFind{

		/**
		 * Returns the criteria unchanged, so no extra filter is added for any key.
		 */
		@Override
		public String getCriteriaAditional(String key, String criteriaExpression) {
			return criteriaExpression;
		}

		@Override
		public String changeEntityName(String entity) {
			return entity;
		}
		
	}

}
