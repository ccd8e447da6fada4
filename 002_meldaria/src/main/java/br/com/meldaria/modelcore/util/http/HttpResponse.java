package br.com.meldaria.modelcore.util.http;

import java.io.InputStream;

/**
 * Status code, status message and body of an HTTP response, as the transports read them. The body
 * stream is a copy held in memory, so it stays readable after the connection is closed.
 */
public class HttpResponse {

    private final int code;
    private final String message;
    private final InputStream inputStream;

    public HttpResponse(int code, String message, InputStream inputStream) {
        this.code = code;
        this.message = message;
        this.inputStream = inputStream;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * May be null when the server sent no body.
     */
    public InputStream getInputStream() {
        return inputStream;
    }
}
