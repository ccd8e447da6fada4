/*
 * Transport contract that sends a request whose body is already an OutputStream.
 */
package br.com.meldaria.modelcore.util.http;

import java.io.OutputStream;

public interface HttpStrategy {

    HttpResponse call(HttpRequest<OutputStream> request) throws HttpException;

}
