/*
 * Base for typed HTTP clients: subclasses convert the body to a stream and the response stream to
 * a value. call converts the request, picks the plain or TLS transport, stores the HttpResponse in
 * a field and returns itself. The read methods therefore depend on call having run first; before
 * it they return 0 or null.
 */
package br.com.meldaria.modelcore.util.http;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class HttpTemplate<Body, Response> implements HttpResponseAdapter<Response> {

    protected HttpRequest<Body> request;

    protected HttpResponse response;

    public HttpTemplate(HttpRequest<Body> request) {
        this.request = request;
    }

    protected abstract OutputStream parseBody(final Body body) throws HttpException;

    protected abstract Response parseResponse(final InputStream response) throws HttpException;

    public HttpResponseAdapter<Response> call() throws HttpException {
        boolean isHttps = request.getUrl().indexOf("https") != -1;

        HttpStrategy strategy;
        if (isHttps) {
            strategy = new HttpsCommand();
        } else {
            strategy = new HttpCommand();
        }

        response = strategy.call(parseHttpRequest(request));
        return this;
    }

    /**
     * Only the body changes type; a null body stays null so no output is opened, and the header
     * and parameter maps pass on as the same objects.
     */
    protected HttpRequest<OutputStream> parseHttpRequest(HttpRequest<Body> request) throws HttpException {
        if (request == null) {
            return null;
        }

        OutputStream body = null;
        if (request.getBody() != null) {
            body = parseBody(request.getBody());
        }

        return new HttpRequest<>(request.getUrl(), request.getMethod(), body, request.getHeaders(),
                request.getParameters(), request.isUseCaches());
    }

    @Override
    public int getResponseCode() {
        if (response == null) {
            return 0;
        }
        return response.getCode();
    }

    @Override
    public String getResponseMessage() {
        if (response == null) {
            return null;
        }
        return response.getMessage();
    }

    @Override
    public Response getResponse() throws HttpException {
        if (response == null || response.getInputStream() == null) {
            return null;
        }
        // The stored stream is handed to the subclass conversion again on each call of this
        // method.
        return parseResponse(response.getInputStream());
    }

    @Override
    public HttpResponseAdapter<Response> hasErrorThrowException() throws HttpException {
        // Codes above 299, e.g. 302 or 500, are registered through SKError and thrown as an
        // HttpException carrying the response; otherwise this object is returned for chaining.
        if (response.getCode() > 299) {
            throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E07190", new HttpException(response));
        }
        return this;
    }

}
