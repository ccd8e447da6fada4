/*
 * Collects request settings step by step and produces an HttpRequest with build. It can start from
 * a URL, defaulting to GET with no body, no maps and caching off, or from an existing request
 * whose values it takes over. The templates use it to derive a changed request on each setter
 * call.
 */
package br.com.meldaria.modelcore.util.http;

import java.util.HashMap;
import java.util.Map;

public class HttpRequestBuilder<Body> {

    private String url;
    private RequestMethod method;
    private Body body;
    private Map<String, String> headers;
    private Map<String, String> parameters;
    private boolean useCaches;

    protected HttpRequestBuilder(String url, RequestMethod method, Body body,
                                 Map<String, String> headers, Map<String, String> parameters,
                                 boolean useCaches) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.headers = headers;
        this.parameters = parameters;
        this.useCaches = useCaches;
    }

    /**
     * Maps are taken by reference from the source request, so putHeader or putParameter on this
     * builder writes into the source request's map when that map is not null.
     */
    public HttpRequestBuilder(HttpRequest<Body> request) {
        this(request.getUrl(), request.getMethod(), request.getBody(), request.getHeaders(),
                request.getParameters(), request.isUseCaches());
    }

    public HttpRequestBuilder(final String url, final RequestMethod method) {
        this(url, method, null, null, null, false);
    }

    public HttpRequestBuilder(final String url) {
        this(url, RequestMethod.GET);
    }

    public HttpRequestBuilder<Body> setUseCaches(boolean useCaches) {
        this.useCaches = useCaches;
        return this;
    }

    public HttpRequestBuilder<Body> setBody(Body body) {
        this.body = body;
        return this;
    }

    /**
     * Replaces the whole map, discarding entries added earlier by putHeader; passing null clears
     * all headers.
     */
    public HttpRequestBuilder<Body> setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public HttpRequestBuilder<Body> setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
        return this;
    }

    /**
     * The map is created on first use; a repeated key replaces the earlier value, e.g.
     * putHeader("Accept", "a") then putHeader("Accept", "b") leaves only "b".
     */
    public HttpRequestBuilder<Body> putHeader(String key, String value) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(key, value);
        return this;
    }

    public HttpRequestBuilder<Body> putParameter(String key, String value) {
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        parameters.put(key, value);
        return this;
    }

    public HttpRequest<Body> build() {
        return new HttpRequest<>(url, method, body, headers, parameters, useCaches);
    }

}
