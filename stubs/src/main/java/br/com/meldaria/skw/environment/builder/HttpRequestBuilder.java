// Replacement for br.com.meldaria.skw.environment.builder.HttpRequestBuilder (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.builder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * A small HTTP client: URL, query parameters, headers and body, then call(method).
 */
public class HttpRequestBuilder {

	public enum HttpMethod {
		GET, POST, PUT, DELETE, PATCH
	}

	/**
	 * An answer with an error status.
	 */
	public static class HttpRequestException extends Exception {

		private static final long serialVersionUID = 1L;

		private final int statusCode;
		private final String body;

		public HttpRequestException(int statusCode, String body) {
			super("HTTP " + statusCode + (body == null ? "" : ": " + body));
			this.statusCode = statusCode;
			this.body = body;
		}

		public int getStatusCode() {
			return statusCode;
		}

		/** The answer's body as JSON (a JSON string when it is not JSON). */
		public JsonElement getReponseBody() {
			try {
				return JsonParser.parseString(body == null ? "" : body);
			} catch (RuntimeException e) {
				return new JsonPrimitive(String.valueOf(body));
			}
		}
	}

	/**
	 * An answer.
	 */
	public static class Response {

		private final int statusCode;
		private final String body;

		public Response(int statusCode, String body) {
			this.statusCode = statusCode;
			this.body = body;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public String getBody() {
			return body;
		}

		public <T> T get(Class<T> type) throws HttpRequestException {
			check();
			return new Gson().fromJson(body, type);
		}

		public <T> T get(Type type) throws HttpRequestException {
			check();
			return new Gson().fromJson(body, type);
		}

		private void check() throws HttpRequestException {
			if (statusCode >= 400) {
				throw new HttpRequestException(statusCode, body);
			}
		}
	}

	private final String url;
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private String body;
	private int timeoutMillis = 60000;

	public HttpRequestBuilder(String url) {
		this.url = url;
	}

	public static HttpRequestBuilder newRequest(String url) {
		return new HttpRequestBuilder(url);
	}

	public HttpRequestBuilder parameter(String name, String value) {
		parameters.put(name, value);
		return this;
	}

	public HttpRequestBuilder header(String name, String value) {
		headers.put(name, value);
		return this;
	}

	public HttpRequestBuilder body(String body) {
		this.body = body;
		return this;
	}

	public HttpRequestBuilder timeout(int millis) {
		this.timeoutMillis = millis;
		return this;
	}

	public Response call(HttpMethod method) throws IOException {
		StringBuilder u = new StringBuilder(url);
		char sep = url.indexOf('?') >= 0 ? '&' : '?';
		for (Map.Entry<String, String> p : parameters.entrySet()) {
			u.append(sep).append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			sep = '&';
		}
		HttpURLConnection con = (HttpURLConnection) new URL(u.toString()).openConnection();
		try {
			con.setRequestMethod(method == HttpMethod.PATCH ? "POST" : method.name());
			if (method == HttpMethod.PATCH) {
				con.setRequestProperty("X-HTTP-Method-Override", "PATCH");
			}
			con.setConnectTimeout(timeoutMillis);
			con.setReadTimeout(timeoutMillis);
			for (Map.Entry<String, String> h : headers.entrySet()) {
				con.setRequestProperty(h.getKey(), h.getValue());
			}
			if (body != null) {
				con.setDoOutput(true);
				OutputStream out = con.getOutputStream();
				try {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
			}
			int status = con.getResponseCode();
			InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
			String text = null;
			if (in != null) {
				try {
					text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				} finally {
					in.close();
				}
			}
			return new Response(status, text);
		} finally {
			con.disconnect();
		}
	}
}
