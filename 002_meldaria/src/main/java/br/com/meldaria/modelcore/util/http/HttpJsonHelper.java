/*
 * JSON HTTP client built on HttpTemplateBuilder: bodies are JsonElement trees serialized with
 * Gson, and responses are parsed back into a JsonElement. Every constructor funnels into the
 * request constructor, which adds the JSON headers, and both the body and the response text are
 * logged at debug level.
 */
package br.com.meldaria.modelcore.util.http;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class HttpJsonHelper extends HttpTemplateBuilder<JsonElement, JsonElement> {

    private static final Logger LOGGER = Logger.getLogger(HttpJsonHelper.class);

    /**
     * Content-Type and Accept are added on a builder made from the given request; when that
     * request already holds a headers map, that same map object receives them.
     */
    public HttpJsonHelper(HttpRequest<JsonElement> request) {
        super(new HttpRequestBuilder<>(request)
                .putHeader("Content-Type", "application/json")
                .putHeader("Accept", "application/json").build());
    }

    public HttpJsonHelper(final String url, final RequestMethod method) {
        this(new HttpRequestBuilder<JsonElement>(url, method).build());
    }

    public HttpJsonHelper(final String url) {
        this(url, RequestMethod.GET);
    }

    @Override
    protected OutputStream parseBody(final JsonElement body) throws HttpException {
        String bodyT = new Gson().toJson(body, JsonElement.class);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Body: " + bodyT);
        }
        return HttpUtil.stringToOutputStream(bodyT);
    }

    @Override
    protected JsonElement parseResponse(final InputStream response) throws HttpException {
        String responseT = HttpUtil.inputStreamToString(response);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Response: " + responseT);
        }
        return new Gson().fromJson(responseT, JsonElement.class);
    }

}
