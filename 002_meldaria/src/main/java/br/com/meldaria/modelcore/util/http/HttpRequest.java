/*
 * Holds the settings of one HTTP request: URL, method, optional body, header and query maps, and
 * the cache flag. Fields are set only through the constructor and have no setters, so changes go
 * through HttpRequestBuilder, which builds a new instance; the maps are stored as given, so they
 * still change through any other holder of the same map.
 */
package br.com.meldaria.modelcore.util.http;

import java.util.Map;

public class HttpRequest<Body> {

    private String url;
    private RequestMethod method;
    private Body body;
    private Map<String, String> headers;
    private Map<String, String> parameters;
    private boolean useCaches;

    public HttpRequest(String url, RequestMethod method, Body body,
                       Map<String, String> headers, Map<String, String> parameters,
                       boolean useCaches) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.headers = headers;
        this.parameters = parameters;
        this.useCaches = useCaches;
    }

    public String getUrl() {
        return url;
    }

    public RequestMethod getMethod() {
        return method;
    }

    public Body getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public boolean isUseCaches() {
        return useCaches;
    }

}
