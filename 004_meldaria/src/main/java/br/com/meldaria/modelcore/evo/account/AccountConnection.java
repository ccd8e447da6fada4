/*
 * Builds commons-httpclient requests on the account service URL and runs every one through
 * execute, which sets the JSON content type, applies any caller headers, sends with a new
 * HttpClient and releases the connection in a finally block. GET flattens a list of parameter maps
 * into the query string, while POST and PUT send an optional JsonObject as a UTF-8 JSON body.
 * Callers judge the result by its status.
 */
package br.com.meldaria.modelcore.evo.account;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * HTTP calls to the account service. Each path is appended to AccountHelper.getAccountEnvironmentUrl()
 * (chosen by the system property account.environment: prod, dev or local = http://localhost:3000).
 * Bodies are JSON; every answer comes back as an HttpResponse whatever its status. A call that
 * cannot reach the service throws IllegalStateException.
 */
public class AccountConnection {

    private static final String CONTENT_TYPE_JSON = "application/json";

    public static HttpResponse doGet(String path, List<Map<String, String>> parameters) {
        return doGet(path, null, parameters);
    }

    /**
     * The pairs of every map go to the query string, in order.
     */
    public static HttpResponse doGet(String path, Header[] headers, List<Map<String, String>> parameters) {
        GetMethod method = new GetMethod(AccountHelper.getAccountEnvironmentUrl() + path);
        // A null list leaves the query string unset; a null map inside the list throws
        // NullPointerException at entrySet().
        if (parameters != null) {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            for (Map<String, String> map : parameters) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    pairs.add(new NameValuePair(entry.getKey(), entry.getValue()));
                }
            }
            // Pairs from all maps are kept, duplicates included: [{a=1},{a=2}] sends a=1&a=2.
            method.setQueryString(pairs.toArray(new NameValuePair[pairs.size()]));
        }
        return execute(method, headers);
    }

    public static HttpResponse doPost(String path, JsonObject body) {
        return executeWithBody(new PostMethod(AccountHelper.getAccountEnvironmentUrl() + path), body);
    }

    public static HttpResponse doPut(String path, JsonObject body) {
        return executeWithBody(new PutMethod(AccountHelper.getAccountEnvironmentUrl() + path), body);
    }

    private static HttpResponse executeWithBody(EntityEnclosingMethod method, JsonObject body) {
        try {
            // A null body is sent as "{}", so the service always receives a JSON object.
            method.setRequestEntity(new StringRequestEntity(body == null ? "{}" : body.toString(), CONTENT_TYPE_JSON, "UTF-8"));
        } catch (IOException e) {
            // StringRequestEntity only throws here for an unsupported charset, and UTF-8 is always
            // supported in Java.
            throw new IllegalStateException(e);
        }
        // POST and PUT never carry caller headers.
        return execute(method, null);
    }

    private static HttpResponse execute(HttpMethod method, Header[] headers) {
        // A caller header named Content-Type replaces this one, because setRequestHeader
        // overwrites headers of the same name.
        method.addRequestHeader(new Header("Content-Type", CONTENT_TYPE_JSON));
        if (headers != null) {
            for (Header header : headers) {
                method.setRequestHeader(header);
            }
        }
        try {
            // A fresh client per call shares no state between calls; executeMethod returns the
            // status for 4xx and 5xx answers too, without throwing.
            int status = new HttpClient().executeMethod(method);
            // The body has to be read here, before the finally block releases the connection.
            return new HttpResponse(method.getResponseBodyAsString(), status);
        } catch (IOException e) {
            // The base URL goes into the message to show which environment could not be reached.
            throw new IllegalStateException("Falha na comunicação com o serviço de contas (" + AccountHelper.getAccountEnvironmentUrl() + "): " + e.getMessage(), e);
        } finally {
            method.releaseConnection();
        }
    }

    /**
     * Status code and raw body of an answer.
     */
    public static class HttpResponse {
        private final String responseBody;
        private final int status;

        public HttpResponse(final String responseBody, final int status) {
            this.responseBody = responseBody;
            this.status = status;
        }

        public int getStatus() {
            return status;
        }

        public String getResponseBody() {
            return responseBody;
        }

        /**
         * The body parsed as JSON on every call; a body that is not JSON throws JsonSyntaxException.
         */
        public JsonElement getJsonBody() {
            return JsonParser.parseString(responseBody);
        }

        /**
         * Only exactly 200 counts; a 201 or 204 gives false.
         */
        public Boolean isOk() {
            return status == 200;
        }

        public Boolean isForbidden() {
            return status == 403;
        }
    }
}
