package br.com.meldaria.modelcore.conn;

import br.com.meldaria.modelcore.util.PortalHomologacaoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * HTTP calls to the homologation portal. Each path is appended to the portal address, the system
 * property portal.homologacao.url (default http://localhost:3000); params go to the query string and
 * a POST body is the object as JSON in the given charset. Every answer comes back whatever its
 * status; a call that reaches no portal comes back as status 400 with the failure as its error
 * message (see PortalHomologacaoResponse), nothing is thrown.
 */
public class PortalHomologacaoConnectionStream {

	private static final String CONTENT_TYPE_JSON = "application/json";
	private static final int STATUS_REQUEST_FAILED = 400;

	private static String getBaseUrl() {
		return System.getProperty("portal.homologacao.url", "http://localhost:3000");
	}

	public static <T> PortalHomologacaoResponse<T> doGet(String url, String charset) {
		return doGet(url, null, charset);
	}

	public static <T> PortalHomologacaoResponse<T> doGet(String url, Map<String, String> params, String charset) {
		return execute(new GetMethod(getBaseUrl() + url), null, params, charset);
	}

	public static <T> PortalHomologacaoResponse<T> doPost(String url, Header[] headers, Map<String, String> params, Object body, String charset) {
		PostMethod post = new PostMethod(getBaseUrl() + url);
		if (body != null) {
			try {
				post.setRequestEntity(new StringRequestEntity(PortalHomologacaoUtils.getGson().toJson(body), CONTENT_TYPE_JSON, charset));
			} catch (Exception e) {
				return new PortalHomologacaoResponse<T>(null, STATUS_REQUEST_FAILED, e.getMessage());
			}
		}
		return execute(post, headers, params, charset);
	}

	private static <T> PortalHomologacaoResponse<T> execute(HttpMethod method, Header[] headers, Map<String, String> params, String charset) {
		try {
			if (params != null && !params.isEmpty()) {
				List<NameValuePair> pares = new ArrayList<NameValuePair>();
				for (Map.Entry<String, String> entry : params.entrySet()) {
					pares.add(new NameValuePair(entry.getKey(), entry.getValue()));
				}
				method.setQueryString(pares.toArray(new NameValuePair[pares.size()]));
			}
			method.setRequestHeader("Content-Type", CONTENT_TYPE_JSON + (charset != null ? "; charset=" + charset : ""));
			if (headers != null) {
				for (Header header : headers) {
					method.setRequestHeader(header);
				}
			}
			int status = new HttpClient().executeMethod(method);
			byte[] corpo = method.getResponseBody();
			String responseBody = corpo == null ? null : new String(corpo, charset != null ? charset : "UTF-8");
			return new PortalHomologacaoResponse<T>(responseBody, status, null);
		} catch (Exception e) {
			return new PortalHomologacaoResponse<T>(null, STATUS_REQUEST_FAILED, e.getMessage());
		} finally {
			method.releaseConnection();
		}
	}
}
