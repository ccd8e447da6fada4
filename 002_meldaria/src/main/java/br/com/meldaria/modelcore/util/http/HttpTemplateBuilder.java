/*
 * Adds the fluent setters of HttpAdapter to HttpTemplate. Each setter rebuilds the stored request
 * through HttpRequestBuilder and replaces the field, returning this so calls can chain into call,
 * whose result is the same object viewed as a response adapter.
 */
package br.com.meldaria.modelcore.util.http;

import java.util.Map;

public abstract class HttpTemplateBuilder<Body, Response> extends HttpTemplate<Body, Response>
        implements HttpAdapter<Body, Response> {

    public HttpTemplateBuilder(HttpRequest<Body> request) {
        super(request);
    }

    /**
     * Starts from a request with only URL and method set; the one-argument constructor uses GET.
     */
    public HttpTemplateBuilder(final String url, final RequestMethod method) {
        this(new HttpRequestBuilder<Body>(url, method).build());
    }

    public HttpTemplateBuilder(final String url) {
        this(url, RequestMethod.GET);
    }

    @Override
    public HttpAdapter<Body, Response> setBody(Body body) {
        this.request = new HttpRequestBuilder<>(this.request).setBody(body).build();
        return this;
    }

    @Override
    public HttpAdapter<Body, Response> setHeaders(Map<String, String> headers) {
        this.request = new HttpRequestBuilder<>(this.request).setHeaders(headers).build();
        return this;
    }

    @Override
    public HttpAdapter<Body, Response> setParameters(Map<String, String> parameters) {
        this.request = new HttpRequestBuilder<>(this.request).setParameters(parameters).build();
        return this;
    }

    @Override
    public HttpAdapter<Body, Response> putHeader(String key, String value) {
        // The builder shares the current request's header map, so an existing map is updated in
        // place, and an absent one is created for the new request.
        this.request = new HttpRequestBuilder<>(this.request).putHeader(key, value).build();
        return this;
    }

    @Override
    public HttpAdapter<Body, Response> putParameter(String key, String value) {
        this.request = new HttpRequestBuilder<>(this.request).putParameter(key, value).build();
        return this;
    }

    @Override
    public HttpAdapter<Body, Response> setUseCaches(boolean useCaches) {
        this.request = new HttpRequestBuilder<>(this.request).setUseCaches(useCaches).build();
        return this;
    }

    @Override
    public HttpAdapter<Body, Response> setTLSv12() {
        this.setTLSv12();
        return this;
    }

    @Override
    public HttpResponseAdapter<Response> call() throws HttpException {
        // Delegates to HttpTemplate.call, so the adapter and the template contract share one
        // implementation.
        return super.call();
    }

}
