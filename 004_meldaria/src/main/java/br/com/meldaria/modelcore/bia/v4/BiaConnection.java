/*
 * Sends GET and POST requests to a fixed base URL plus a resource path, and wraps the status code
 * and response body in a BiaServiceResponse. A status other than 200, and any IOException, becomes
 * a ServiceUnavailableException passed through SKError.registry at ERROR level. GET uses code
 * CORE_E06536 and POST uses CORE_E06537. POST bodies are turned into JSON with the shared Gson
 * from BiaUtils.
 */
package br.com.meldaria.modelcore.bia.v4;

import br.com.meldaria.hubclient.HubClientRequest;
import br.com.meldaria.modelcore.bia.v4.exception.ServiceUnavailableException;
import br.com.meldaria.modelcore.bia.v3.model.BiaServiceResponse;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.IOException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public class BiaConnection {

	/**
	 * Each resource is added after a slash, so the resource "status" gives API_URL + "/status".
	 */
	private static final String API_URL = "http://bia-api.example";

	public static BiaServiceResponse doGet(String resource) throws ServiceUnavailableException {
		try {
			// A new client is made for each call, so requests share no connection state.
			HttpClient client = new HttpClient();

			GetMethod method = new GetMethod(String.format("%s/%s", API_URL, resource));
			method.addRequestHeader(new Header("Content-Type", HubClientRequest.ContentType.JSON));

			int statusCode = client.executeMethod(method);
			// Only an exact 200 counts as success. A 201 or a 204 also raises the exception.
			if (statusCode != 200) {
				throw (ServiceUnavailableException) SKError.registry(TSLevel.ERROR, "CORE_E06536",
						new ServiceUnavailableException(
								"Falha ao tentar conexão com o servidor, verifique se a URL está correta: " + API_URL));
			}
			// The body is read only after the status check has passed.
			return new BiaServiceResponse(statusCode, method.getResponseBodyAsString());
		} catch (IOException e) {
			throw (ServiceUnavailableException) SKError.registry(TSLevel.ERROR, "CORE_E06536",
					new ServiceUnavailableException(
							"Falha ao tentar conexão com o servidor, verifique se a URL está correta: " + API_URL));
		}
	}

	public static BiaServiceResponse doPost(String resource, Object requestBody) throws ServiceUnavailableException {
		try {
			HttpClient client = new HttpClient();

			PostMethod method = new PostMethod(String.format("%s/%s", API_URL, resource));
			method.addRequestHeader(new Header("Content-Type", HubClientRequest.ContentType.JSON));
			// With a null body, no request entity is set and the POST goes out with no body.
			if (requestBody != null) {
				// Serializes with the shared Gson, which pretty-prints, does not escape HTML and
				// formats dates as yyyy-MM-dd'T'HH:mm:ss.
				String json = BiaUtils.getGsonInstance().toJson(requestBody);
				method.setRequestEntity(new StringRequestEntity(json, "application/json", "UTF-8"));
			}

			int statusCode = client.executeMethod(method);
			if (statusCode != 200) {
				throw (ServiceUnavailableException) SKError.registry(TSLevel.ERROR, "CORE_E06537",
						new ServiceUnavailableException(
								"Falha ao tentar conexão com o servidor, verifique se a URL está correta: " + API_URL));
			}
			return new BiaServiceResponse(statusCode, method.getResponseBodyAsString());
		} catch (IOException e) {
			throw (ServiceUnavailableException) SKError.registry(TSLevel.ERROR, "CORE_E06537",
					new ServiceUnavailableException(
							"Falha ao tentar conexão com o servidor, verifique se a URL está correta: " + API_URL));
		}
	}

}
