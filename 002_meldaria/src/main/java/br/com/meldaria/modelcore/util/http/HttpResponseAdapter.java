/*
 * Read view of a finished call: status, message, parsed body and a chainable error check.
 */
package br.com.meldaria.modelcore.util.http;

public interface HttpResponseAdapter<Response> {

    int getResponseCode();

    String getResponseMessage();

    Response getResponse() throws HttpException;

    HttpResponseAdapter<Response> hasErrorThrowException() throws HttpException;

}
