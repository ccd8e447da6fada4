package br.com.meldaria.modelcore.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * HTTP client of the bank API service (accounts, boletos, PIX charges, sending logs). Each path is
 * appended to the system property apibancos.url (default http://localhost:3000); bodies are JSON and
 * optional parameters go to the query string. Every answer comes back as an InspetorResponse whatever
 * its status; a service that cannot be reached throws IOException.
 */
public class ApiBancosConnection {

	private static final String CONTENT_TYPE_JSON = "application/json";

	private static String getBaseUrl() {
		return System.getProperty("apibancos.url", "http://localhost:3000");
	}

	public InspetorResponse doGet(String path) throws IOException {
		return doGet(path, null);
	}

	public InspetorResponse doGet(String path, Map<String, String> params) throws IOException {
		GetMethod method = new GetMethod(getBaseUrl() + "/" + path);
		setQueryString(method, params);
		return execute(method);
	}

	public InspetorResponse doPost(String body, String path) throws IOException {
		return doPost(body, path, null);
	}

	public InspetorResponse doPost(String body, String path, Map<String, String> params) throws IOException {
		PostMethod method = new PostMethod(getBaseUrl() + "/" + path);
		setQueryString(method, params);
		method.setRequestEntity(new StringRequestEntity(body == null ? "{}" : body, CONTENT_TYPE_JSON, "UTF-8"));
		return execute(method);
	}

	/**
	 * Registers the boletos of the body (a JSON list) at the banks.
	 */
	public InspetorResponse doPostRegistraBoleto(String body) throws IOException {
		return doPost(body, "boleto/registrar");
	}

	private static void setQueryString(HttpMethod method, Map<String, String> params) {
		if (params != null && !params.isEmpty()) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				pairs.add(new NameValuePair(entry.getKey(), entry.getValue()));
			}
			method.setQueryString(pairs.toArray(new NameValuePair[pairs.size()]));
		}
	}

	private static InspetorResponse execute(HttpMethod method) throws IOException {
		method.addRequestHeader("Content-Type", CONTENT_TYPE_JSON);
		try {
			int status = new HttpClient().executeMethod(method);
			return new InspetorResponse(method.getResponseBodyAsString(), status);
		} finally {
			method.releaseConnection();
		}
	}

}
