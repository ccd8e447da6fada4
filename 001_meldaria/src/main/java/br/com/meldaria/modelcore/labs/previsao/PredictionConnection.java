package br.com.meldaria.modelcore.labs.previsao;

import br.com.meldaria.hubclient.HubClient;
import br.com.meldaria.hubclient.HubClientRequest;
import br.com.meldaria.hubclient.HubClientResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Static helpers that send JSON requests to the prediction hub and wrap the status and body in
 * HttpResponse. Every failure is printed and turned into a null return, so callers must check for
 * null before reading the status.
 */
public class PredictionConnection {

	private static final String APP_KEY = "YOUR_APP_KEY";
	private static final String APP_SECRET = "YOUR_APP_SECRET";
	private static final String PREVISAO_URL = "http://localhost:80/";
	private static final String PREVISAO_HUB = "previsaoVendas/";
	private static final boolean debug = false;

	/**
	 * Sends a POST request.
	 * 
	 * @param url    The url to append to the hub path
	 * @param body   The object serialized as the json body
	 * @param header The headers to add to the request
	 * @return The response, or null if the request failed
	 */
	public static HttpResponse doPost(String url, Object body, Header[] header) {
		return doRequest(url, HubClientRequest.Methods.POST, body, header);
	}

	/**
	 * Sends a POST request.
	 * 
	 * @param url  The url to append to the hub path
	 * @param body The object serialized as the json body
	 * @return The response, or null if the request failed
	 */
	public static HttpResponse doPost(String url, Object body) {
		return doRequest(url, HubClientRequest.Methods.POST, body, null);
	}

	/**
	 * Sends a GET request.
	 * 
	 * @param url    The url to append to the hub path
	 * @param header The headers to add to the request
	 * @return The response, or null if the request failed
	 */
	public static HttpResponse doGet(String url, Header[] header) {
		return doRequest(url, HubClientRequest.Methods.GET, null, header);
	}

	/**
	 * Sends a GET request.
	 * 
	 * @param url The url to append to the hub path
	 * @return The response, or null if the request failed
	 */
	public static HttpResponse doGet(String url) {
		return doRequest(url, HubClientRequest.Methods.GET, null, null);
	}

	/**
	 * Builds and executes the request through the hub client.
	 * 
	 * @param url     The url to append to the hub path
	 * @param method  The method to be used, such as
	 *        {@link HubClientRequest.Methods#POST},
	 *        {@link HubClientRequest.Methods#GET} or
	 *        {@link HubClientRequest.Methods#PATCH}.
	 * @param body    The object serialized as the json body (POST and PATCH only)
	 * @param headers The headers to add to the request
	 * @return The response, or null if the request failed
	 */
	private static HttpResponse doRequest(String url, String method, Object body, Header[] headers) {

		// With debug set, requests go straight to PREVISAO_URL through commons-httpclient instead
		// of the hub, and no app key or secret is sent.
		if (debug) {
			return doDebugRequest(url, method, body, headers);
		}

		try {

			HubClientRequest hubRequest = new HubClientRequest(PREVISAO_HUB, url);
			hubRequest.setAppKey(APP_KEY);
			hubRequest.setAppSecret(APP_SECRET);

			hubRequest.setMethod(method);
			hubRequest.setContentType(HubClientRequest.ContentType.JSON);

			HubClient hubClient = new HubClient();

			// Only POST and PATCH carry a body. A body passed with GET is ignored, and a null body
			// sends no content.
			if (HubClientRequest.Methods.POST.equals(method) || HubClientRequest.Methods.PATCH.equals(method)) {
				if (body != null) {

					String bodyStr = getGson().toJson(body);

					InputStream stream = encodeToStream(bodyStr);

					hubRequest.setInputStreamBody(stream);
				}
			}

			if (headers != null) {
				for (Header header : headers) {
					hubRequest.getHeaders().put(header.getName(), header.getValue());
				}
			}

			HubClientResponse hubResponse = hubClient.execute(hubRequest);

			Integer statusCode = hubResponse.getResponseCode();

			String responseBody = hubResponse.getStringBody();

			return new HttpResponse(responseBody, statusCode);

		} catch (Exception e) {
			// Any exception, including one from the hub client, is printed and mapped to null
			// rather than rethrown.
			e.printStackTrace();
			return null;
		}
	}

	private static HttpResponse doDebugRequest(String url, String method, Object body, Header[] headers) {
		try {

			HttpClient request = new HttpClient();
			Integer statusCode = null;
			String responseBody = null;

			if (HubClientRequest.Methods.POST.equals(method)) {

				PostMethod postMethod = new PostMethod(PREVISAO_URL + url);

				// Content-Type is sent even on GET, as on the hub path, which sets the JSON
				// content type for every method.
				postMethod.addRequestHeader(new Header("Content-Type", HubClientRequest.ContentType.JSON));
				if (headers != null)
					for (Header header : headers) {
						postMethod.addRequestHeader(header);
					}

				if (body != null) {

					String bodyStr = getGson().toJson(body);

					InputStream stream = encodeToStream(bodyStr);

					postMethod.setRequestBody(stream);
				}

				statusCode = request.executeMethod(postMethod);
				responseBody = postMethod.getResponseBodyAsString();

			} else if (HubClientRequest.Methods.GET.equals(method)) {

				GetMethod getMethod = new GetMethod(PREVISAO_URL + url);

				getMethod.addRequestHeader(new Header("Content-Type", HubClientRequest.ContentType.JSON));
				if (headers != null)
					for (Header header : headers) {
						getMethod.addRequestHeader(header);
					}

				statusCode = request.executeMethod(getMethod);
				responseBody = getMethod.getResponseBodyAsString();
			}

			// Only POST and GET are handled above. Any other method leaves statusCode null, and
			// unboxing it in setStatus throws, which the catch turns into a null return.
			HttpResponse response = new HttpResponse(responseBody, statusCode);

			return response;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Constructs the GSON object with date format, HTML escaping disabled and
	 * pretty printing enabled.
	 * 
	 * @return The customized GSON object
	 */
	private static Gson getGson() {
		return new GsonBuilder()
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
				.disableHtmlEscaping()
				.setPrettyPrinting()
				.create();
	}

	/**
	 * Encodes a json string to inputStream, using ISO-8859-1 when possible and
	 * UTF-8 otherwise.
	 * 
	 * @param bodyStr The raw string to be encoded
	 * @return The encoded string as inputStream
	 * @throws UnsupportedEncodingException
	 */
	private static InputStream encodeToStream(String bodyStr) throws UnsupportedEncodingException {
		// Latin-1 is used only when every character fits. For example, "ção" becomes 3 one-byte
		// characters, while "€" cannot be encoded in Latin-1 and switches the whole body to UTF-8,
		// giving 3 bytes for that sign.
		String encoding = "ISO-8859-1";
		if (Charset.forName("ISO-8859-1").newEncoder().canEncode(bodyStr)) {
			encoding = "ISO-8859-1";
		} else {
			encoding = "UTF-8";
		}

		return new ByteArrayInputStream(bodyStr.getBytes(encoding));
	}

	public static class HttpResponse {

		private String responseBody;

		private int status;

		/**
		 * statusCode is unboxed into an int, so a null status throws NullPointerException here.
		 */
		public HttpResponse(String responseBody, Integer statusCode) throws IOException {
			setResponseBody(responseBody);
			setStatus(statusCode);
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public int getStatus() {
			return status;
		}

		public void setResponseBody(String responseBody) {
			this.responseBody = responseBody;
		}

		public String getResponseBody() {
			return responseBody;
		}

		/**
		 * Each check matches one exact code. Other codes in the same class, such as 206, make
		 * every check here false.
		 */
		public Boolean isOk() {
			return status == 200;
		}

		public Boolean isCreated() {
			return status == 201;
		}

		public Boolean isAccepted() {
			return status == 202;
		}

		public Boolean isNoContent() {
			return status == 204;
		}

		public Boolean isNotFound() {
			return status == 404;
		}

		public Boolean isConflict() {
			return status == 409;
		}

		public Boolean isBadRequest() {
			return status == 400;
		}

		public Boolean isInternalServerError() {
			return status == 500;
		}
	}
}
