/*
 * Sends GET and POST requests to one fixed analytics service base address and wraps the status
 * code and body in a BiaServiceResponse. Each call builds its own HttpClient, sets a JSON
 * Content-Type header, runs the request and reads the whole body as a string. A response that
 * reports an error becomes an IllegalStateException registered through SKError. A transport
 * failure becomes a registered ServiceUnavailableException. POST bodies are serialized with the
 * shared Gson from BiaUtils.
 */
package br.com.meldaria.modelcore.bia;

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
     * Each request URL is this base plus "/" plus the resource, so a resource that starts with "/"
     * produces a double slash.
     */
    private static final String BIA_URL = "http://analytics-service.example";

    public static BiaServiceResponse doGet(String resource) throws ServiceUnavailableException {
        try {
            HttpClient request = new HttpClient();
            String url = String.format("%s/%s", BIA_URL, resource);
            GetMethod method = new GetMethod(url);
            method.addRequestHeader(new Header("Content-Type", HubClientRequest.ContentType.JSON));

            int statusCode = request.executeMethod(method);
            String responseBody = method.getResponseBodyAsString();

            BiaServiceResponse biaServiceResponse = new BiaServiceResponse(statusCode, responseBody);
            // Which status codes count as an error is decided inside BiaServiceResponse; a
            // response flagged this way is never returned to the caller.
            if (biaServiceResponse.hasError()) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05461", new IllegalStateException(String.format("ERRO %d: O servidor não respondeu como deveria.", biaServiceResponse.getStatus())));
            }

            return biaServiceResponse;
        } catch (IOException ex) {
            throw (ServiceUnavailableException) SKError.registry(TSLevel.ERROR, "CORE_E05460", new ServiceUnavailableException("Falha ao tentar conexão com o servidor: " + BIA_URL));
        }
    }

    public static BiaServiceResponse doPost(String resource, Object requestBody) throws ServiceUnavailableException {
        try {
            HttpClient request = new HttpClient();
            String url = String.format("%s/%s", BIA_URL, resource);
            PostMethod method = new PostMethod(url);
            method.addRequestHeader(new Header("Content-Type", HubClientRequest.ContentType.JSON));

            // With a null body no entity is set, and the POST goes out with an empty body.
            if (requestBody != null) {
                String json = BiaUtils.getGsonInstance().toJson(requestBody);
                method.setRequestEntity(new StringRequestEntity(json, "application/json", "UTF-8"));
            }

            int statusCode = request.executeMethod(method);
            String responseBody = method.getResponseBodyAsString();

            BiaServiceResponse biaServiceResponse = new BiaServiceResponse(statusCode, responseBody);
            if (biaServiceResponse.hasError()) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05463", new IllegalStateException(String.format("ERRO %d: O servidor não respondeu como deveria.", biaServiceResponse.getStatus())));
            }

            return biaServiceResponse;
        } catch (Exception ex) {
            throw (ServiceUnavailableException) SKError.registry(TSLevel.ERROR, "CORE_E05462", new ServiceUnavailableException("Falha ao tentar conexão com o servidor: " + BIA_URL));
        }
    }

}
