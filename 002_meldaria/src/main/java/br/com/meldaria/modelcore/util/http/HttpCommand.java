/*
 * Sends one plain HTTP request over HttpURLConnection and captures the outcome as an HttpResponse.
 * The URL gets its query parameters appended, then method, headers and caching are set before any
 * body is written, because writing the body opens the connection and later property changes would
 * be rejected. The status code decides whether the success or the error stream is read, and the
 * connection is disconnected in the finally block whenever it was opened.
 */
package br.com.meldaria.modelcore.util.http;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.log4j.Logger;

public class HttpCommand implements HttpStrategy {

    private static final Logger LOGGER = Logger.getLogger(HttpCommand.class);

    @Override
    public HttpResponse call(HttpRequest<OutputStream> request) throws HttpException {
        HttpURLConnection conn = null;
        try {
            // Query parameters are appended by HttpUtil, and the resulting full URL is what gets
            // logged at debug level.
            String urlParam = HttpUtil.addParametersURL(request.getUrl(), request.getParameters());

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Url: " + urlParam);
            }

            URL urlConn = new URL(urlParam);
            conn = (HttpURLConnection) urlConn.openConnection();

            // RequestMethod constant names match the verb strings HttpURLConnection accepts, so
            // toString yields GET, POST, PUT or DELETE.
            conn.setRequestMethod(request.getMethod().toString());

            if (request.getHeaders() != null) {
                for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    conn.setRequestProperty(key, value);
                }
            }

            conn.setUseCaches(request.isUseCaches());
            conn.setDoInput(true);

            // A body exists only when the template converted one; the source stream is copied into
            // the connection's output stream and then closed.
            if (request.getBody() != null) {
                conn.setDoOutput(true);
                OutputStream out = request.getBody();
                OutputStream stream = conn.getOutputStream();
                HttpUtil.copyOutputStream(out, stream);
                out.close();
            }

            conn.connect();

            int responseCode = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();
            InputStream inputStream;
            // Codes of 300 and above, for example 404, read getErrorStream, because getInputStream
            // throws an IOException for 4xx and 5xx statuses; the content is copied before the
            // finally block disconnects.
            if (responseCode > 299) {
                inputStream = HttpUtil.copyInputStream(conn.getErrorStream());
            } else {
                inputStream = HttpUtil.copyInputStream(conn.getInputStream());
            }

            return new HttpResponse(responseCode, responseMessage, inputStream);

        } catch (Exception e) {
            // Any failure, such as a malformed URL or an I/O error, is wrapped in an HttpException
            // with the original as cause, passed through SKError.registry with this code, and the
            // returned value is rethrown.
            throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E07138", new HttpException(e.getMessage(), e));
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

}
