/*
 * Fluent contract for configuring an HTTP request and sending it: each setter returns the adapter
 * for chaining, and call sends the request and yields a response wrapper.
 */
package br.com.meldaria.modelcore.util.http;

import java.util.Map;

public interface HttpAdapter<Body, Response> {

    HttpAdapter<Body, Response> setBody(Body body);

    HttpAdapter<Body, Response> setHeaders(Map<String, String> headers);

    HttpAdapter<Body, Response> setParameters(Map<String, String> parameters);

    HttpAdapter<Body, Response> putHeader(String key, String value);

    HttpAdapter<Body, Response> putParameter(String key, String value);

    HttpAdapter<Body, Response> setUseCaches(boolean useCaches);

    HttpAdapter<Body, Response> setTLSv12();

    HttpResponseAdapter<Response> call() throws HttpException;

}
