package br.com.meldaria.modelcore.util.http;

/**
 * Failure of an HTTP call: either the transport failed (message and cause), or the server answered
 * with a status above 299, in which case the response is kept so that its code and body can be
 * inspected.
 */
public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    private HttpResponse response;

    /**
     * Read once from the response stream, on the first getResponseBody call.
     */
    private String responseBody;

    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message is the status line, for example "404 Not Found".
     */
    public HttpException(HttpResponse response) {
        super(response.getCode() + " " + response.getMessage());
        this.response = response;
    }

    /**
     * Returns 0 when there is no response, that is, when the transport itself failed.
     */
    public int getResponseCode() {
        if (response == null) {
            return 0;
        }
        return response.getCode();
    }

    /**
     * The response body as text, or null when there is no response or no body, or when it cannot
     * be read.
     */
    public String getResponseBody() {
        if (responseBody == null && response != null && response.getInputStream() != null) {
            try {
                responseBody = HttpUtil.inputStreamToString(response.getInputStream());
            } catch (HttpException e) {
                return null;
            }
        }
        return responseBody;
    }
}
