package br.com.meldaria.modelcore.connection;

import br.com.meldaria.hubclient.HubClient;
import br.com.meldaria.hubclient.HubClientRequest;
import br.com.meldaria.hubclient.HubClientResponse;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * Sends a JSON request and hands back its status and body as a Response.
 * <p>
 * With useHub the request goes through the hub: urlApi names the hub application and pathApi the
 * service in it. Without it, the request goes straight to urlApi + pathApi. The address always comes
 * from the caller. HTTP error statuses are returned in the Response as they come. A request that
 * cannot be made at all (e.g. connection refused) is not thrown either: it comes back as status 400
 * with the failure's message as the error message and an empty body.
 */
public class RequestUtil {

	private static final String CONTENT_TYPE_JSON = "application/json";
	private static final String CHARSET = "UTF-8";
	private static final int STATUS_REQUEST_FAILED = 400;

	/**
	 * Same as the form with headers, with no request headers.
	 */
	public static Response callRequest(boolean useHub, String urlApi, String pathApi, String method, JsonObject body,
			Map<String, String> queryParameters) throws Exception {
		return callRequest(useHub, urlApi, pathApi, method, body, queryParameters, null);
	}

	/**
	 * @param useHub          true to send through the hub, false to call urlApi directly
	 * @param urlApi          hub application name (useHub) or base address of the API
	 * @param pathApi         service path appended to urlApi
	 * @param method          HTTP method name (GET, POST, PUT, PATCH, DELETE)
	 * @param body            JSON body, or null for none
	 * @param queryParameters query string parameters, or null for none
	 * @param headers         request headers, or null for none
	 */
	public static Response callRequest(boolean useHub, String urlApi, String pathApi, String method, JsonObject body,
			Map<String, String> queryParameters, Map<String, String> headers) throws Exception {
		try {
			if (useHub) {
				return callHub(urlApi, pathApi, method, body, queryParameters, headers);
			}
			return callDirect(urlApi, pathApi, method, body, queryParameters, headers);
		} catch (IOException e) {
			return new Response("", STATUS_REQUEST_FAILED, e.getMessage());
		}
	}

	private static Response callHub(String app, String service, String method, JsonObject body,
			Map<String, String> queryParameters, Map<String, String> headers) throws Exception {
		// The hub joins application and service with a slash of its own.
		if (app != null && app.endsWith("/")) {
			app = app.substring(0, app.length() - 1);
		}
		HubClientRequest request = new HubClientRequest(app, service);
		request.setMethod(method.toUpperCase());
		request.setContentType(HubClientRequest.ContentType.JSON);
		if (body != null) {
			request.setStringBody(body.toString());
		}
		for (NameValuePair pair : toPairs(queryParameters)) {
			request.addQueryParameter(pair.getName(), pair.getValue());
		}
		for (NameValuePair pair : toPairs(headers)) {
			request.getHeaders().put(pair.getName(), pair.getValue());
		}

		HubClientResponse response = new HubClient(HubClient.CONFIG_CONTINUE_WHEN_ERROR).execute(request);
		return new Response(response.getStringBody(), response.getResponseCode());
	}

	private static Response callDirect(String urlApi, String pathApi, String method, JsonObject body,
			Map<String, String> queryParameters, Map<String, String> headers) throws Exception {
		String url = urlApi == null ? pathApi : pathApi == null ? urlApi : urlApi.concat(pathApi);
		HttpMethod httpMethod = createMethod(method.toUpperCase(), url);

		List<NameValuePair> query = toPairs(queryParameters);
		if (!query.isEmpty()) {
			httpMethod.setQueryString(query.toArray(new NameValuePair[query.size()]));
		}
		httpMethod.setRequestHeader("Content-Type", CONTENT_TYPE_JSON);
		for (NameValuePair pair : toPairs(headers)) {
			httpMethod.setRequestHeader(pair.getName(), pair.getValue());
		}
		if (body != null && httpMethod instanceof EntityEnclosingMethod) {
			((EntityEnclosingMethod) httpMethod).setRequestEntity(new StringRequestEntity(body.toString(), CONTENT_TYPE_JSON, CHARSET));
		}

		try {
			int status = new HttpClient().executeMethod(httpMethod);
			return new Response(httpMethod.getResponseBodyAsString(), status);
		} finally {
			httpMethod.releaseConnection();
		}
	}

	private static HttpMethod createMethod(final String method, String url) {
		if ("GET".equals(method)) {
			return new GetMethod(url);
		} else if ("POST".equals(method)) {
			return new PostMethod(url);
		} else if ("PUT".equals(method)) {
			return new PutMethod(url);
		} else if ("DELETE".equals(method)) {
			return new DeleteMethod(url);
		}
		// PATCH and any other method that carries a body.
		return new EntityEnclosingMethod(url) {
			@Override
			public String getName() {
				return method;
			}
		};
	}

	/**
	 * Keys and values are taken as text, whatever type the map really holds (a map read from JSON
	 * may carry numbers).
	 */
	private static List<NameValuePair> toPairs(Map<String, String> values) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (values != null) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) values).entrySet()) {
				pairs.add(new NameValuePair(String.valueOf(entry.getKey()),
						entry.getValue() == null ? null : String.valueOf(entry.getValue())));
			}
		}
		return pairs;
	}
}
