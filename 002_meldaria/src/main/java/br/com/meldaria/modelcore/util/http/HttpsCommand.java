/*
 * Sends one HTTPS request over HttpsURLConnection and returns its status, message and body as an
 * HttpResponse. The steps run in a fixed order: build the URL with parameters; set method, headers
 * and caching; write any body; connect; then read the response. Request properties must be set
 * before the body write opens the connection. The connection is disconnected in the finally block
 * whenever it was opened.
 */
package br.com.meldaria.modelcore.util.http;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.log4j.Logger;

public class HttpsCommand implements HttpStrategy {

    private static final Logger LOGGER = Logger.getLogger(HttpsCommand.class);

    @Override
    public HttpResponse call(HttpRequest<OutputStream> request) throws HttpException {
        HttpsURLConnection conn = null;
        try {
            String urlParam = HttpUtil.addParametersURL(request.getUrl(), request.getParameters());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Url: " + urlParam);
            }

            URL urlConn = new URL(urlParam);
            // The cast requires an https URL; any other protocol raises a ClassCastException,
            // which the catch below wraps like any other failure.
            conn = (HttpsURLConnection) urlConn.openConnection();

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

            // DoOutput is enabled only when a body exists, so bodiless requests open no output
            // stream; the body stream is copied across and closed.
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
            // Status 300 or above, e.g. 500, reads getErrorStream, since getInputStream throws an
            // IOException for 4xx and 5xx codes; the data is copied before disconnect runs.
            if (responseCode > 299) {
                inputStream = HttpUtil.copyInputStream(conn.getErrorStream());
            } else {
                inputStream = HttpUtil.copyInputStream(conn.getInputStream());
            }

            return new HttpResponse(responseCode, responseMessage, inputStream);

        } catch (Exception e) {
            // Every exception becomes an HttpException with the original as cause, passed through
            // SKError.registry under this code and rethrown.
            throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E07096", new HttpException(e.getMessage(), e));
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
