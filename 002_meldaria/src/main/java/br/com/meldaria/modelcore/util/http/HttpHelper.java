/*
 * Plain-text HTTP client: the request body is a String converted to a stream for sending, and the
 * response stream is read back into a String. Construction and fluent configuration come from
 * HttpTemplateBuilder.
 */
package br.com.meldaria.modelcore.util.http;

import java.io.InputStream;
import java.io.OutputStream;

public class HttpHelper extends HttpTemplateBuilder<String, String> {

    public HttpHelper(HttpRequest<String> request) {
        super(request);
    }

    public HttpHelper(final String url, final RequestMethod method) {
        super(url, method);
    }

    public HttpHelper(final String url) {
        super(url);
    }

    @Override
    protected OutputStream parseBody(final String body) throws HttpException {
        return HttpUtil.stringToOutputStream(body);
    }

    @Override
    protected String parseResponse(final InputStream response) throws HttpException {
        return HttpUtil.inputStreamToString(response);
    }

}
