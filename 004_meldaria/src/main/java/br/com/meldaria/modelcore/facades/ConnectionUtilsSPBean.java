/*
 * Takes a JSON service request that describes an outbound HTTP call, runs it past a shared
 * validator chain, and passes the call to RequestUtil only when validation left no error message.
 * The resulting status, body and error are written back as a JSON response. A JapeSession is held
 * for the whole call and closed in finally, and any exception is rethrown through
 * MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.connection.ContaRequestValidatorChain;
import br.com.meldaria.modelcore.connection.DefaultRequestValidatorChain;
import br.com.meldaria.modelcore.connection.RequestUtil;
import br.com.meldaria.modelcore.connection.RequestValidatorChain;
import br.com.meldaria.modelcore.connection.Response;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionBean;

public class ConnectionUtilsSPBean extends BaseSPBean implements SessionBean {

    private static final long serialVersionUID = 5521953585527020128L;
    /**
     * Built once for the class and shared by every bean instance; the inner
     * ContaRequestValidatorChain receives null as its constructor argument.
     */
    private static RequestValidatorChain validatorChain = new DefaultRequestValidatorChain(new ContaRequestValidatorChain(null));

    public void callRequest(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            // useHub defaults to true when the field is absent: a body without "useHub" gives
            // true, while "useHub": false gives false.
            boolean useHub = ctx.getJsonRequestBody().get("useHub") != null ? ctx.getJsonRequestBody().get("useHub").getAsBoolean() : true;
            // method, urlApi and pathApi have no fallback: Gson's get returns null for a missing
            // key, so getAsString throws and the request ends in the catch block.
            String method = ctx.getJsonRequestBody().get("method").getAsString();
            String urlApi = ctx.getJsonRequestBody().get("urlApi").getAsString();
            String pathApi = ctx.getJsonRequestBody().get("pathApi").getAsString();
            // Starts as an empty object so the validator and RequestUtil always receive a non-null
            // body, even without "params".
            JsonObject bodyParams = new JsonObject();
            // Stays null unless "queryParameters" is present, and RequestUtil then receives null.
            Map<String, String> queryParameters = null;

            if (ctx.getJsonRequestBody().get("params") != null) {
                bodyParams = ctx.getJsonRequestBody().get("params").getAsJsonObject();
            }

            if (ctx.getJsonRequestBody().get("queryParameters") != null) {
                JsonObject parameters = ctx.getJsonRequestBody().get("queryParameters").getAsJsonObject();
                queryParameters = new Gson().fromJson(parameters, HashMap.class);
            }

            Response response = new Response();
            // The validator sees the joined address, for example "host" plus "/path" gives
            // "host/path". This method learns the outcome only through response.hasErrorMessage().
            this.validatorChain.canHandler(urlApi.concat(pathApi), bodyParams, response);

            if (!response.hasErrorMessage()) {
                // On success the response object is replaced by the call's result; on a validation
                // error the call is skipped and the validator's response is returned as is.
                response = RequestUtil.callRequest(useHub, urlApi, pathApi, method, bodyParams, queryParameters);
            }

            JsonObject json = new JsonObject();

            // All three properties are always written, so clients can read errorResponse without
            // checking which branch ran.
            json.addProperty("statusResponse", response.getStatus());
            json.addProperty("serviceResponse", response.getResponse());
            json.addProperty("errorResponse", response.getErrorMessage());

            ctx.setJsonResponse(json);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }
}
