/*
 * Sends JSON requests to one of two gateways, chosen by tipo (CONSOLE or SINCRONIZADOR), and wraps
 * the status and body in HttpResponse. The public doPost and doGet entries first store the chosen
 * base URL in a shared static field. They then route either through the hub client, authenticated
 * with the app key and secret, or, when the static block found a URL override property, through a
 * direct Commons HttpClient call to the base URL plus the path. Failures are registered with
 * SKError and rethrown as HttpConectionException. Because the base URL is static state written on
 * each call, every caller shares it.
 */
package br.com.meldaria.modelcore.gateway.sincronizador.service;

import br.com.meldaria.hubclient.HubClient;
import br.com.meldaria.hubclient.HubClientRequest;
import br.com.meldaria.hubclient.HubClientRequest.ContentType;
import br.com.meldaria.hubclient.HubClientRequest.Methods;
import br.com.meldaria.hubclient.HubClientResponse;
import br.com.meldaria.modelcore.gateway.sincronizador.error.HttpConectionException;
import br.com.meldaria.modelcore.oauth.OfficeCalendarAcess.PatchMehod;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;

public class ConsoleConnection {
	/**
	 * Sent with each hub-client request together with APP_SECRET; the debug path sends neither.
	 */
	private static final String APP_KEY = "YOUR_APP_KEY";
	/**
	 * Values for tipo. Any other value makes setUrlByType leave the previous base URL in place.
	 */
	public static final int CONSOLE = 0;
	public static final int SINCRONIZADOR = 1;
	private static final String APP_SECRET = "YOUR_APP_SECRET";
	/**
	 * Default base values, replaced in the static block when the matching system property is set.
	 */
	private static String URL_CONNECTION_SINCRONIZADOR = "sincronizador-gateway";
	private static String URL_CONNECTION_CONSOLE = "console-gateway";
	/**
	 * Base URL of the current request, written by setUrlByType and read by every request method.
	 * It is null until the first doPost or doGet.
	 */
	private static String MAIN_URL_CONNECTION;
	/**
	 * True when either override property is set. It switches all calls to direct HttpClient
	 * requests and makes encodeToStream always choose ISO-8859-1.
	 */
	private static boolean debug = false;

	// System properties override the gateway URLs and switch to direct HTTP calls instead of the hub client
	static {
		// The default X marks an unset property, so a property whose literal value is X also
		// counts as unset.
		if(!System.getProperty("url.gateway.console", "X").equals("X")) {
			URL_CONNECTION_CONSOLE = System.getProperty("url.gateway.console");
			debug = Boolean.TRUE;
		}

		// Setting only one override still turns on debug globally. The other gateway type then
		// goes directly to its unchanged default value instead of through the hub client.
		if(!System.getProperty("url.gateway.sincronizador", "X").equals("X")) {
			URL_CONNECTION_SINCRONIZADOR = System.getProperty("url.gateway.sincronizador");
			debug = Boolean.TRUE;
		}
	}
	
	private static void setUrlByType(int tipo) {
		if (tipo == CONSOLE) {
			MAIN_URL_CONNECTION = URL_CONNECTION_CONSOLE;
		} else if (tipo == SINCRONIZADOR) {
			MAIN_URL_CONNECTION = URL_CONNECTION_SINCRONIZADOR;
		}
	}

	/**
	 * Caller headers are added after the JSON content type; passing null sends no extra headers.
	 */
	public static HttpResponse doPost(final String url, final String strJson, final Header[] header, final int tipo) throws HttpConectionException {
		setUrlByType(tipo);
		
		if(debug) {
			return doDebugRequest(url, Methods.POST, strJson, header);
		} else {
			return doRequest(url, Methods.POST, strJson, header);
		}
	}

	public static HttpResponse doPost(final String url, final String strJson, final int tipo) throws HttpConectionException {
		setUrlByType(tipo);
		if(debug) {
			return doDebugRequest(url, Methods.POST, strJson, null);
		} else {
			return doRequest(url, Methods.POST, strJson, null);
		}
	}

	/**
	 * Each map in parametersList becomes query parameters. Headers may be null.
	 */
	public static HttpResponse doGet(final String url, final Header[] header, final List<Map<String, String>> parametersList, final int tipo) throws HttpConectionException {
		setUrlByType(tipo);
		if(debug) {
			return doDebugRequestQueryParams(url, Methods.GET, null, header, parametersList);
		} else {
			return doRequestQueryParams(url, Methods.GET, null, header, parametersList);
		}
	}

	public static HttpResponse doGet(final String url, final List<Map<String, String>> parametersList, final int tipo) throws HttpConectionException {
		setUrlByType(tipo);
		if(debug) {
			return doDebugRequestQueryParams(url, Methods.GET, null, null, parametersList);
		} else {
			return doRequestQueryParams(url, Methods.GET, null, null, parametersList);
		}
	}

	/**
	 * setUrlByType is not called here, so tipo has no effect. The request goes to the base URL
	 * left by the previous doPost or doGet, which is null before any such call.
	 */
	public static HttpResponse doPut(final String url, final String strJson, final int tipo) throws HttpConectionException {
		if(debug) {
			return doDebugRequest(url, Methods.PUT, strJson, null);
		} else {
			return doRequest(url, Methods.PUT, strJson, null);
		}
	}

	/**
	 * Like doPut, this uses the base URL left by the last doPost or doGet and ignores tipo.
	 */
	public static HttpResponse doPatch(final String url, final String strJson, final int tipo) throws HttpConectionException {
		if(debug) {
			return doDebugRequest(url, Methods.PATCH, strJson, null);
		} else {
			return doRequest(url, Methods.PATCH, strJson, null);
		}
	}

	/**
	 * Always issues a GET; method and strJson are not used.
	 */
	private static HttpResponse doDebugRequestQueryParams(final String url, final String method, final String strJson, final Header[] headers, final List<Map<String, String>> parametersList) throws HttpConectionException {
		try {
			HttpClient request = new HttpClient();
			Integer statusCode = null;
			String responseBody = null;
			String field = null;
			String value = null;
			System.out.println("URL: " + MAIN_URL_CONNECTION);
			GetMethod getMethod = new GetMethod(MAIN_URL_CONNECTION + url);
			getMethod.addRequestHeader(new Header("Content-Type", ContentType.JSON));
			// valuePair accumulates across all maps, while setQueryString replaces the query after
			// each map. The final query therefore holds every pair in list order: for example,
			// [{a=1},{b=2}] ends as a=1&b=2. An empty list sends no query string.
			List<NameValuePair> valuePair = new ArrayList<>();
			for (Map<String, String> parametersMap : parametersList) {
				for (String Key : parametersMap.keySet()) {
					field = Key;
					value = parametersMap.get(Key);
					valuePair.add(new NameValuePair(field, value));
				}
				getMethod.setQueryString(valuePair.toArray(new NameValuePair[valuePair.size()]));
			}

			if (headers != null) {
				for (Header header : headers) {
					getMethod.addRequestHeader(header);
				}
			}

			// executeMethod returns the status code. Non-2xx statuses do not throw, so callers
			// must check the HttpResponse.
			statusCode = request.executeMethod(getMethod);
			responseBody = getMethod.getResponseBodyAsString();
			HttpResponse response = new HttpResponse(responseBody, statusCode);
			return response;
		} catch (Exception e) {
			// Catches every exception, including runtime ones such as a null parametersList, and
			// wraps it.
			throw (HttpConectionException) SKError.registry(TSLevel.ERROR, "CORE_E06649",new HttpConectionException(e));
		}
	}

	private static HttpResponse doRequestQueryParams(final String url, final String method, final String strJson, final Header[] headers, final List<Map<String, String>> parametersList) throws HttpConectionException {
		try {
			System.out.println("URL: " + MAIN_URL_CONNECTION);
			// Hub path with query parameters. It otherwise mirrors doRequest.
			HubClientRequest hubRequest = new HubClientRequest(MAIN_URL_CONNECTION, url);
			hubRequest.setAppKey(APP_KEY);
			hubRequest.setAppSecret(APP_SECRET);
			hubRequest.setMethod(method);
			hubRequest.setContentType(ContentType.JSON);

			HubClient hubClient = new HubClient(HubClient.CONFIG_CONTINUE_WHEN_ERROR);

			// A body is attached only for write methods; GET calls pass null here.
			if ((Methods.POST.equals(method) || Methods.PATCH.equals(method) || Methods.PUT.equals(method)) && strJson != null) {
				hubRequest.setStringBody(strJson);
			}

			// Caller headers are put into the same map afterwards, so a caller header named
			// Content-Type replaces this default.
			hubRequest.getHeaders().put("Content-Type", ContentType.JSON);
			for (Map<String, String> parametersMap : parametersList) {
				// Each map's entries are added in list order. A null list throws and is wrapped
				// below.
				hubRequest.addQueryParameters(parametersMap);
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
			throw (HttpConectionException) SKError.registry(TSLevel.ERROR, "CORE_E06650",new HttpConectionException(e));
		}
	}

	private static HttpResponse doRequest(final String url, final String method, final String strJson, final Header[] headers) throws HttpConectionException {
		try {
			System.out.println("URL: " + MAIN_URL_CONNECTION);
			// The hub request targets the base URL and the path as separate arguments, not a
			// concatenated URL.
			HubClientRequest hubRequest = new HubClientRequest(MAIN_URL_CONNECTION, url);
			hubRequest.setAppKey(APP_KEY);
			hubRequest.setAppSecret(APP_SECRET);
			hubRequest.setMethod(method);
			hubRequest.setContentType(ContentType.JSON);

			HubClient hubClient = new HubClient(HubClient.CONFIG_CONTINUE_WHEN_ERROR);

			// The null check lets a write call go out without a body.
			if ((Methods.POST.equals(method) || Methods.PATCH.equals(method) || Methods.PUT.equals(method)) && strJson != null) {
				hubRequest.setStringBody(strJson);
			}

			hubRequest.getHeaders().put("Content-Type", ContentType.JSON);
			if (headers != null) {
				for (Header header : headers) {
					hubRequest.getHeaders().put(header.getName(), header.getValue());
				}
			}

			// The status and body are read from the hub response whatever the code is, so errors
			// reach the caller as an HttpResponse rather than an exception.
			HubClientResponse hubResponse = hubClient.execute(hubRequest);
			Integer statusCode = hubResponse.getResponseCode();
			String responseBody = hubResponse.getStringBody();
			return new HttpResponse(responseBody, statusCode);

		} catch (Exception e) {
			throw (HttpConectionException) SKError.registry(TSLevel.ERROR, "CORE_E06651",new HttpConectionException(e));
		}
	}

	/**
	 * Builds the Commons HttpClient method that matches the method name. An unmatched name leaves
	 * statusCode null, and unboxing it in the HttpResponse constructor throws
	 * NullPointerException, which the catches below do not wrap.
	 */
	private static HttpResponse doDebugRequest(final String url, final String method, final String strJson, final Header[] headers) throws HttpConectionException {
		try {
			HttpClient request = new HttpClient();
			Integer statusCode = null;
			String responseBody = null;

			System.out.println("URL: " + MAIN_URL_CONNECTION);

			if (Methods.POST.equals(method)) {
				// URL is plain concatenation, so the path must supply any separating slash.
				PostMethod postMethod = new PostMethod(MAIN_URL_CONNECTION + url);
				// Only POST declares a UTF-8 charset in its Content-Type; the other methods send
				// the bare JSON type.
				postMethod.addRequestHeader(new Header("Content-Type", ContentType.JSON + ";charset=UTF-8"));

				if (headers != null) {
					for (Header header : headers) {
						postMethod.addRequestHeader(header);
					}
				}

				if (strJson != null) {
					postMethod.setRequestBody(strJson);
				}

				statusCode = request.executeMethod(postMethod);
				responseBody = postMethod.getResponseBodyAsString();
			}else if(Methods.PUT.equals(method)){
				PutMethod putMethod = new PutMethod(MAIN_URL_CONNECTION + url);
				putMethod.addRequestHeader(new Header("Content-Type", ContentType.JSON));
				if (headers != null) {
					for (Header header : headers) {
						putMethod.addRequestHeader(header);
					}
				}
				if (strJson != null) {
					putMethod.setRequestBody(strJson);
				}

				statusCode = request.executeMethod(putMethod);
				responseBody = putMethod.getResponseBodyAsString();
			} else if (Methods.GET.equals(method)) {
				// No body and no query parameters are sent for GET here.
				GetMethod getMethod = new GetMethod(MAIN_URL_CONNECTION + url);
				getMethod.addRequestHeader(new Header("Content-Type", ContentType.JSON));
				if (headers != null) {
					for (Header header : headers) {
						getMethod.addRequestHeader(header);
					}
				}
				statusCode = request.executeMethod(getMethod);
				responseBody = getMethod.getResponseBodyAsString();
			} else if (Methods.PATCH.equals(method)) {
				PatchMehod patchMethod = new PatchMehod(MAIN_URL_CONNECTION + url);
				patchMethod.addRequestHeader(new Header("Content-Type", ContentType.JSON));
				if (headers != null) {
					for (Header header : headers) {
						patchMethod.addRequestHeader(header);
					}
				}

				// The body is set without a null check, unlike POST and PUT.
				patchMethod.setRequestBody(strJson);

				statusCode = request.executeMethod(patchMethod);
				responseBody = patchMethod.getResponseBodyAsString();
			}

			HttpResponse response = new HttpResponse(responseBody, statusCode);
			return response;
		} catch (HttpException e) {
			throw (HttpConectionException) SKError.registry(TSLevel.ERROR, "CORE_E06652",new HttpConectionException(e));
		} catch (IOException e) {
			throw (HttpConectionException) SKError.registry(TSLevel.ERROR, "CORE_E06652",new HttpConectionException(e));
		}
	}
	
	/**
	 * Same date pattern as ColetorHelper.DATE_FORMAT, with pretty printing and no HTML escaping.
	 */
	private static Gson getGson() {
		return new GsonBuilder()
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
				.disableHtmlEscaping()
				.setPrettyPrinting()
				.create();
	}

	/**
	 * In debug mode the result is always ISO-8859-1. Otherwise ISO-8859-1 is used when every
	 * character fits and UTF-8 when any does not. For example, text with ç or ã stays Latin-1,
	 * while a € sign forces UTF-8.
	 */
	private static InputStream encodeToStream(String bodyStr) throws UnsupportedEncodingException {
		String encoding = "ISO-8859-1";

		if (!debug) {
			if (Charset.forName("ISO-8859-1").newEncoder().canEncode(bodyStr)) {
				encoding = "ISO-8859-1";
			} else {
				encoding = "UTF-8";
			}
		}

		return new ByteArrayInputStream(bodyStr.getBytes(encoding));
	}

	/**
	 * Holds the raw status and body. Each is* check compares against one exact code, so, for
	 * example, 201 makes isOk false.
	 */
	public static class HttpResponse {
		private String responseBody;
		private int status;

		/**
		 * statusCode is unboxed into an int, so a null status throws NullPointerException.
		 */
		public HttpResponse(final String responseBody, final Integer statusCode) throws IOException {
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
		 * Parses the body again on each call. Malformed JSON throws Gson's JsonParseException.
		 */
		public JsonElement getJsonBody() {
			JsonParser parser = new JsonParser();
			JsonElement json = parser.parse(responseBody);
			return json;
		}

		public Boolean isOk() {
			return status == 200;
		}
		
		public Boolean isForbidden() {
			return status == 403;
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
