package br.com.meldaria.modelcore.AcessoRemoto;

import br.com.meldaria.modelcore.util.SSHManager;

import com.google.gson.JsonObject;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * State and HTTP transport of the remote access: the tunnel process to the hub (CONN_HUB), the SSH
 * session over it (SSH), the local port of the tunnel (PORT_HUB, system property acessoremoto.port.hub,
 * default 2278) and the HTTP port of this server (HTTP_PORT, set by AcessoRemotoSPBean.clearAndInit).
 * Requests go to the hub service at the system property acessoremoto.hub.url (default
 * http://localhost:3000) plus the path; every answer comes back as an HttpResponse whatever its
 * status, and a hub that cannot be reached throws IOException.
 */
public class AcessoRemotoConnection {

	private static final String CONTENT_TYPE_JSON = "application/json";

	public static Process CONN_HUB;
	public static SSHManager SSH;
	public static Integer PORT_HUB = Integer.getInteger("acessoremoto.port.hub", 2278);
	public static String HTTP_PORT;

	static String getHubUrl() {
		return System.getProperty("acessoremoto.hub.url", "http://localhost:3000");
	}

	/**
	 * method is GET, POST, PUT or DELETE; a null body is sent as an empty object (POST and PUT).
	 */
	static HttpResponse doRequest(String path, String method, JsonObject body) throws IOException {
		String url = getHubUrl() + "/" + path;
		HttpMethod httpMethod;
		if ("GET".equalsIgnoreCase(method)) {
			httpMethod = new GetMethod(url);
		} else if ("DELETE".equalsIgnoreCase(method)) {
			httpMethod = new DeleteMethod(url);
		} else {
			EntityEnclosingMethod withBody = "PUT".equalsIgnoreCase(method) ? new PutMethod(url) : new PostMethod(url);
			withBody.setRequestEntity(new StringRequestEntity(body == null ? "{}" : body.toString(), CONTENT_TYPE_JSON, "UTF-8"));
			httpMethod = withBody;
		}
		httpMethod.addRequestHeader("Content-Type", CONTENT_TYPE_JSON);
		try {
			int status = new HttpClient().executeMethod(httpMethod);
			return new HttpResponse(httpMethod.getResponseBodyAsString(), status);
		} finally {
			httpMethod.releaseConnection();
		}
	}

	/**
	 * Status code and raw body of a hub answer.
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
	}

	/**
	 * Failure of the remote access (hub answer or consent rule); unchecked, so listeners can throw
	 * it from their persistence events.
	 */
	public static class ConnectionException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public ConnectionException(String message) {
			super(message);
		}
	}

}
