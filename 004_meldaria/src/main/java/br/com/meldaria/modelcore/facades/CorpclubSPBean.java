/*
 * Implements the Corpclub services over JSON requests. The current user's id and name come from
 * the thread's AuthenticationInfo. CorpclubHelper.buildUserTrackingInfo turns them into a tracking
 * payload with an event label, and CorpclubCalls sends it. Welcome-state changes go through
 * CorpclubHelper, and record access hands a facade name and SQL to the helper. Each method catches
 * every exception and rethrows it through MGEModelException.throwMe, and only some of them set a
 * JSON response.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.evo.corpclub.CorpclubCalls;
import br.com.meldaria.modelcore.evo.corpclub.CorpclubConnection;
import br.com.meldaria.modelcore.evo.corpclub.CorpclubHelper;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class CorpclubSPBean extends BaseSPBean implements javax.ejb.SessionBean {

    private static final long serialVersionUID = 1L;

    public void addPartnerToCorpclub(ServiceContext ctx) throws MGEModelException{
        try {
        	
            // User id and name come from ServiceContext.getCurrent(), not from the request body,
            // so they follow the authenticated session.
            int codusu = ((AuthenticationInfo)ServiceContext.getCurrent().getAutentication()).getUserID().intValue();
            String nomeusu = ((AuthenticationInfo)ServiceContext.getCurrent().getAutentication()).getName();
            
            JsonObject userInfo = CorpclubHelper.buildUserTrackingInfo(codusu, nomeusu, "aceitar");
            
            JsonObject eventInfo = new JsonObject();
            eventInfo.add("user_info", userInfo);
            
            // The payload carries the label "aceitar" and is nested under "user_info" before it is
            // sent.
            CorpclubConnection.HttpResponse response = CorpclubCalls.addPartnerToCorpclub(eventInfo);
            
            // A null response and a non-OK response both end in CORE_E06620; an OK body must
            // contain a "response" object, or getAsJsonObject throws.
            if( response != null && response.isOk() ) { 
            	JsonObject data = response.getJsonBody().getAsJsonObject().get("response").getAsJsonObject();
                ctx.setJsonResponse(data);
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06620", new Exception("Ocorreu um erro de sistema, por favor contate um administrador"));
            }
            
            // The task is queued only after a successful call. Exceptions inside it are printed
            // and never reach the caller, who already has the response.
            AsyncAction.AsyncTask asyncTask = new AsyncAction.AsyncTask("UpdateCanShowCorpclubWelcome", true, true);
            asyncTask.setTaskBody(new Runnable() {

				@Override
				public void run() {
					try {
						CorpclubHelper.UpdateCanShowWelcome();
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
            });
			AsyncAction.addTask("Corpclub", asyncTask);   			       		 			
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }
    
    public void isGestor(ServiceContext ctx) throws MGEModelException {
		boolean isGestor = false;
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			// Unlike the other methods, codusu comes from the request body as text; a non-numeric
			// value throws NumberFormatException, which is rethrown.
			Integer codusu = Integer.parseInt(requestBody.get("codusu").getAsString());
						
			isGestor = CorpclubHelper.isGestor(codusu);
			
			JsonObject data = new JsonObject();
			data.addProperty("isGestor", isGestor);
			ctx.setJsonResponse(data);
		} catch (Exception e) {			
			MGEModelException.throwMe(e);
		}
	}
    
    public void incrementWelcomeTries(ServiceContext ctx) throws MGEModelException {
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			// A missing "number_tries" key makes get return null, and the chained getAsInt throws.
			Integer numberTries = requestBody.get("number_tries").getAsInt();
			
			int codusu = ((AuthenticationInfo)ServiceContext.getCurrent().getAutentication()).getUserID().intValue();
            String nomeusu = ((AuthenticationInfo)ServiceContext.getCurrent().getAutentication()).getName();
						
			CorpclubHelper.incrementWelcomeTries(codusu, numberTries);

			// Same counter update as denyWelcome; only the tracking label differs, "ver_depois"
			// here and "nao_aceitar" there.
			JsonObject userInfo = CorpclubHelper.buildUserTrackingInfo(codusu, nomeusu, "ver_depois");	            		
			CorpclubCalls.sendTracking(userInfo);
		} catch (Exception e) {			
			MGEModelException.throwMe(e);
		}
	}
    
    public void denyWelcome(ServiceContext ctx) throws MGEModelException {
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			Integer numberTries = requestBody.get("number_tries").getAsInt();
			
			int codusu = ((AuthenticationInfo)ServiceContext.getCurrent().getAutentication()).getUserID().intValue();
            String nomeusu = ((AuthenticationInfo)ServiceContext.getCurrent().getAutentication()).getName();						
			// Increments the tries counter exactly as incrementWelcomeTries does before sending
			// the refusal label.
			CorpclubHelper.incrementWelcomeTries(codusu, numberTries);
			
			JsonObject userInfo = CorpclubHelper.buildUserTrackingInfo(codusu, nomeusu, "nao_aceitar");
			CorpclubCalls.sendTracking(userInfo);      		
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
    
    public void sendTrackingUserInfo(ServiceContext ctx) throws MGEModelException {
		try {
			int codusu = ((AuthenticationInfo)ServiceContext.getCurrent().getAutentication()).getUserID().intValue();
            String nomeusu = ((AuthenticationInfo)ServiceContext.getCurrent().getAutentication()).getName();
            JsonObject requestBody = ctx.getJsonRequestBody();
            // The client-supplied event_name becomes the tracking label unchanged.
            String eventName = requestBody.get("event_name").getAsString();
            
            JsonObject userInfo = CorpclubHelper.buildUserTrackingInfo(codusu, nomeusu, eventName);          		            		
			CorpclubCalls.sendTracking(userInfo);
		} catch (Exception e) {			
			MGEModelException.throwMe(e);
		}
	}
    
    public void acceptWelcome(ServiceContext ctx) throws MGEModelException {
    	try {
    		// Calls the overload with false, whereas updateCanShowWelcome calls the no-argument
    		// overload; neither method sets a response.
    		CorpclubHelper.UpdateCanShowWelcome(false);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
    
    public void updateCanShowWelcome(ServiceContext ctx) throws MGEModelException {
    	try {
    		CorpclubHelper.UpdateCanShowWelcome();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
    
    public void extractAndSendData(ServiceContext ctx) throws MGEModelException {
    	try {
    		JsonObject requestBody = ctx.getJsonRequestBody();
			String key = requestBody.get("key").getAsString();
    		// The key is handed on as received; no JSON response is set.
    		CorpclubHelper.extractAndSendData(key);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
    
    public void getUserData(ServiceContext ctx) throws MGEModelException {
        try {
        	JsonObject result = new JsonObject();
        	// SAS_ID is the empty string when MGEUtils reports SAS absent, so the field is always
        	// present.
        	result.addProperty("SAS_ID", MGEUtils.isSasPresent() ? SASComm.getId() : "");
			result.addProperty("USER", AuthenticationInfo.getCurrent().getName());
			ctx.setJsonResponse(result);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }
	
	public void loadRecords(ServiceContext ctx) throws MGEModelException {
		try 
        {
			JsonObject requestBody = ctx.getJsonRequestBody();
			String facade = requestBody.get("facade").getAsString();
			String sql = requestBody.get("sql").getAsString();						
			
			JsonObject data = new JsonObject();			 			
			
			// Only the facade is checked for blankness; a missing "sql" key already threw above.
			if(facade != null && !"".equals(facade.trim())) {
				// "S" means the helper accepted the text as a select. Any other return is sent
				// back verbatim, so verifyQuery returning "X" gives {"result":"X"} and no rows.
				String result = CorpclubHelper.verifyQuery(sql, "select");
				if(result.equals("S")) {					
		            // The facade name is lower-cased first, and the "rows" field is omitted when
		            // the result is null or empty.
		            JsonArray rows = CorpclubHelper.loadRecords(sql, facade.toLowerCase());
			        if(rows != null && rows.size() > 0)
			        	data.add("rows", rows);
			        
			        result = "Instrução executada com sucesso!";
				}
				data.addProperty("result", result);
			} else {
				data.addProperty("result", "Facade inválido ou vazio!");
			}	    		
	        
			ctx.setJsonResponse(data);
        } catch (Exception e) 
        {
            MGEModelException.throwMe(e);
        }
	}
	
	public void saveRecords(ServiceContext ctx) throws MGEModelException {
		try 
        {
			JsonObject requestBody = ctx.getJsonRequestBody();
			String facade = requestBody.get("facade").getAsString();
			// "querys" must be a JSON array, or getAsJsonArray throws and the call fails through
			// the catch below.
			JsonArray querys = requestBody.get("querys").getAsJsonArray();
			
			JsonObject data = new JsonObject();			 			
        	        	
        	if(facade != null && !"".equals(facade.trim())) {        	
	        	JsonArray results = CorpclubHelper.saveRecords(querys, facade.toLowerCase());
        	
		        // With results the response carries a "results" array; with none, only a "result"
		        // message.
		        if(results != null && results.size() > 0) {
		        	data.add("results", results);		        
		        } else {
		        	data.addProperty("result", "Nenhum registro inserido");
		        }
        	} else {
        		data.addProperty("result", "Facade inválido ou vazio!");
        	}
			ctx.setJsonResponse(data);
        } catch (Exception e) 
        {
            MGEModelException.throwMe(e);
        }
	}
}
