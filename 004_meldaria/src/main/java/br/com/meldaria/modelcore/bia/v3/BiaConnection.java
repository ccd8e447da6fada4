/*
 * Static HTTP helpers that send GET and POST requests to the BIA service and wrap the status code
 * and body in a BiaServiceResponse. Every call builds its own HttpClient, sets a JSON content type
 * and raises a registered IllegalStateException when the response reports an error. The two
 * methods differ in what escapes: doGet catches only IOException, so the IllegalStateException
 * reaches its caller, while doPost catches every Exception, so callers of doPost see a
 * ServiceUnavailableException even for an error response.
 */
package br.com.meldaria.modelcore.bia.v3;

import br.com.meldaria.hubclient.HubClientRequest;
import br.com.meldaria.modelcore.bia.v3.model.BiaServiceResponse;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.IOException;

import javax.naming.ServiceUnavailableException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public class BiaConnection {

    /**
     * Read once at class load from the "bia.url" system property; changing the property later has
     * no effect.
     */
    private static final String BIA_URL = System.getProperty("bia.url", "http://localhost:3000");

    public static BiaServiceResponse doGet(String resource) throws ServiceUnavailableException {
        try {
            HttpClient request = new HttpClient();
            String url = String.format("%s/%s", BIA_URL, resource);
            GetMethod method = new GetMethod(url);
            method.addRequestHeader(new Header("Content-Type", HubClientRequest.ContentType.JSON));
            int statusCode = request.executeMethod(method);
            String responseBody = method.getResponseBodyAsString();

            BiaServiceResponse biaServiceResponse = new BiaServiceResponse(statusCode, responseBody);

            if (biaServiceResponse.hasError()) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06779", new IllegalStateException(String.format("ERRO %d: O servidor não respondeu como deveria.", biaServiceResponse.getStatus())));
            }

            return biaServiceResponse;

        } catch (IOException e) {
            // The new exception's message carries only the base URL, without the IOException.
            throw (ServiceUnavailableException) SKError.registry(TSLevel.ERROR, "CORE_E06778", new ServiceUnavailableException(
                    "Falha ao tentar conexão com o servidor: " + BIA_URL));
        }
    }

    public static BiaServiceResponse doPost(String resource, Object requestBody) throws ServiceUnavailableException {
        try {
            HttpClient request = new HttpClient();
            String url = String.format("%s/%s", BIA_URL, resource);
            PostMethod method = new PostMethod(url);
            method.addRequestHeader(new Header("Content-Type", HubClientRequest.ContentType.JSON));

            // A null body sends the POST with no entity at all.
            if (requestBody != null) {
                // Serialized with the shared Gson from BiaUtils, so the body is pretty-printed and
                // dates use "yyyy-MM-dd'T'HH:mm:ss".
                String json = BiaUtils.getGsonInstance().toJson(requestBody);
                method.setRequestEntity(new StringRequestEntity(json, "application/json", "UTF-8"));
            }

            int statusCode = request.executeMethod(method);
            String responseBody = method.getResponseBodyAsString();

            BiaServiceResponse biaServiceResponse = new BiaServiceResponse(statusCode, responseBody);

            if (biaServiceResponse.hasError()) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06781", new IllegalStateException(String.format("ERRO %d: O servidor não respondeu como deveria.", biaServiceResponse.getStatus())));
            }

            return biaServiceResponse;

        } catch (Exception e) {
            // This also catches the IllegalStateException thrown above for an error response,
            // which is replaced by code "CORE_E06780".
            throw (ServiceUnavailableException) SKError.registry(TSLevel.ERROR, "CORE_E06780", new ServiceUnavailableException(
                    "Falha ao tentar conexão com o servidor: " + BIA_URL));
        }
    }
}
