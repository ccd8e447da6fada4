/*
 * Sends JSON requests to an HTTP API whose base URL is fixed at construction and returns the body
 * of a successful reply. doRequest configures and opens the connection, writes the body through
 * prepareBodyRequest when the method allows one, then passes the connection to getResponse, which
 * reads the reply and turns each non-200 status into a registered error. Only the base URL is kept
 * between calls, since each connection is disconnected afterwards.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import lombok.NonNull;

public class ApiLocalConnectionMS {

	private final String urlApi;
	private static final String FALHA_AO_ENVIAR_A_REQUISICAO = "Falha ao enviar a requisição. \n";

	public ApiLocalConnectionMS(@NonNull final String urlApi) {
		this.urlApi = urlApi.endsWith("/") ? urlApi : urlApi + "/";
	}

	protected InspetorResponse doRequest(final String pathApi, final String body, String method) throws Exception {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(urlApi + pathApi);
			conn = (HttpURLConnection) url.openConnection();

			// Configuração da conexão
			conn.setConnectTimeout(5000);
			// Waiting for the reply may take up to 60 seconds, far longer than the 5-second
			// connect limit above.
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("charset", StandardCharsets.UTF_8.name());
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Authorization", "Bearer <API_TOKEN>");
			conn.setRequestMethod(method);

			// Tentativa de conexao ao serviço
			try {
				conn.connect();
			} catch (final Exception e) {
				e.printStackTrace();
				// Connection failures get their own error code, carrying the URL and the cause
				// message.
				throw SKError.registry(TSLevel.ERROR, "CORE_E07139",
						new IllegalStateException("Falha ao conectar no servidor . \nURL: " + url.toString()
								+ "\nErro: " + e.getMessage()));
			}

			// Envio do body apenas para POST, PATCH, PUT e DELETE (quando houver dados)
			final List<String> methodsAceeptBody = Arrays.asList("POST", "PATCH", "PUT", "DELETE");
			// The method check is case-sensitive, so "post" sends no body, and a null or empty
			// body is never written.
			if (StringUtils.isNotEmpty(body) && methodsAceeptBody.contains(method)) {
				prepareBodyRequest(body, conn);
			}
			return getResponse(conn);
		} finally {
			if (conn != null) {
				// Runs on success and on every error path, so each request releases its
				// connection.
				conn.disconnect();
			}
		}
	}

	private void prepareBodyRequest(final String body, HttpURLConnection conn) throws IOException {
		OutputStream os = null;
		try {
			os = conn.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
			throw SKError.registry(TSLevel.ERROR, "CORE_E07228",
					new IllegalStateException(FALHA_AO_ENVIAR_A_REQUISICAO + e.getMessage()));
		} finally {
			if (os != null)
				os.close();
		}
	}

	private InspetorResponse getResponse(HttpURLConnection conn) throws IOException {

		InputStream inputStream = null;
		InspetorResponse responseRequest = new InspetorResponse();
		try {

			// Only status 200 counts as success; any other status, 201 included, is read from the
			// error stream and ends in an exception.
			final int statusHttp = conn.getResponseCode();
			if (statusHttp == 200) {
				inputStream = conn.getInputStream();
			} else {
				inputStream = conn.getErrorStream();
			}

			StringBuilder response = new StringBuilder();
			byte[] buf = new byte[1024];
			int length;
			// Reads 1024-byte chunks until read returns -1 at end of stream.
			while ((length = inputStream.read(buf)) > 0) {
				response.append(new String(buf, 0, length, StandardCharsets.UTF_8.name()));
			}

			if (statusHttp != 200) {

				JsonObject jsonObject = null;
				JsonParser parser = new JsonParser();
				// A non-200 reply must be a JSON object with a string "message" field, which
				// becomes the error text.
				jsonObject = parser.parse(response.toString()).getAsJsonObject();

				throw SKError.registry(TSLevel.ERROR, "CORE_E07142", new IllegalStateException(jsonObject.get("message").getAsString()));
			}

			responseRequest = new InspetorResponse(response.toString(), statusHttp);

		} catch (final Exception e) {
			e.printStackTrace();
			throw SKError.registry(TSLevel.ERROR, "CORE_E07141",
					new IllegalStateException(e.getMessage()));
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
		return responseRequest;
	}

}
