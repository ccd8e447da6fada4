package br.com.meldaria.modelcore.evo.corpclub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * HTTP calls to the corporate-club service. Each path is appended to the system property
 * corpclub.url (default http://localhost:3000); bodies are JSON. Every answer comes back as an
 * HttpResponse whatever its status; a call that reaches no service gives null.
 */
public class CorpclubConnection {

	private static final String CONTENT_TYPE_JSON = "application/json";

	static String getBaseUrl() {
		return System.getProperty("corpclub.url", "http://localhost:3000");
	}

	static HttpResponse doGet(String path, Map<String, String> parameters) {
		GetMethod method = new GetMethod(getBaseUrl() + path);
		if (parameters != null) {
			List<NameValuePair> pares = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				pares.add(new NameValuePair(entry.getKey(), entry.getValue()));
			}
			method.setQueryString(pares.toArray(new NameValuePair[pares.size()]));
		}
		method.addRequestHeader("Content-Type", CONTENT_TYPE_JSON);
		return execute(method);
	}

	static HttpResponse doPost(String path, JsonObject body) {
		PostMethod method = new PostMethod(getBaseUrl() + path);
		try {
			method.setRequestEntity(new StringRequestEntity(body == null ? "{}" : body.toString(), CONTENT_TYPE_JSON, "UTF-8"));
		} catch (IOException e) {
			return null;
		}
		return execute(method);
	}

	/**
	 * Sends the data to the upload link the service handed out (PUT of the bytes); no link, no upload.
	 */
	public static HttpResponse doUploadRequest(String url, InputStream data) {
		if (url == null) {
			return null;
		}
		PutMethod method = new PutMethod(url);
		method.setRequestEntity(new InputStreamRequestEntity(data, "application/octet-stream"));
		return execute(method);
	}

	private static HttpResponse execute(HttpMethod method) {
		try {
			int status = new HttpClient().executeMethod(method);
			return new HttpResponse(method.getResponseBodyAsString(), status);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Status code and raw body of an answer.
	 */
	public static class HttpResponse {
		private final String responseBody;
		private final int status;

		public HttpResponse(String responseBody, int status) {
			this.responseBody = responseBody;
			this.status = status;
		}

		public int getStatus() {
			return status;
		}

		public String getResponseBody() {
			return responseBody;
		}

		/**
		 * The body parsed as JSON; a body that is not JSON throws JsonSyntaxException.
		 */
		public JsonElement getJsonBody() {
			return JsonParser.parseString(responseBody);
		}

		public Boolean isOk() {
			return status == 200;
		}
	}
}
