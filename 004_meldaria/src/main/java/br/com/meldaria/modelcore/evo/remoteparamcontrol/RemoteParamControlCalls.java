package br.com.meldaria.modelcore.evo.remoteparamcontrol;

import com.google.gson.JsonObject;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * HTTP calls to the remote parameter control service. The service address is the system property
 * remote.param.control.url (default http://localhost:3000); every call identifies this installation
 * by RemoteParamControlHelper.getSasId(). Each answer comes back whatever its status; a call that
 * cannot reach the service throws IOException.
 */
final class RemoteParamControlCalls {

	private static final String CONTENT_TYPE_JSON = "application/json";

	private static String getBaseUrl() {
		return System.getProperty("remote.param.control.url", "http://localhost:3000");
	}

	/**
	 * The parameters the service controls for this installation ({"data": [...]}).
	 */
	static RemoteParamControlHttpResponse getRemoteParameters() throws IOException {
		return doGet("/parameters");
	}

	/**
	 * Sends the current state (name, key, value) of one parameter.
	 */
	static RemoteParamControlHttpResponse sendStateParameter(JsonObject json) throws IOException {
		json.addProperty("sas", RemoteParamControlHelper.getSasId());
		PostMethod method = new PostMethod(getBaseUrl() + "/parameters/state");
		method.setRequestEntity(new StringRequestEntity(json.toString(), CONTENT_TYPE_JSON, "UTF-8"));
		return execute(method);
	}

	/**
	 * The parameters this installation may change ({"data": [...]}).
	 */
	static RemoteParamControlHttpResponse fetchAuthorizedParameter() throws IOException {
		return doGet("/parameters/authorized");
	}

	private static RemoteParamControlHttpResponse doGet(String path) throws IOException {
		GetMethod method = new GetMethod(getBaseUrl() + path);
		method.setQueryString(new NameValuePair[] { new NameValuePair("sas", RemoteParamControlHelper.getSasId()) });
		return execute(method);
	}

	private static RemoteParamControlHttpResponse execute(HttpMethod method) throws IOException {
		method.addRequestHeader("Content-Type", CONTENT_TYPE_JSON);
		try {
			int status = new HttpClient().executeMethod(method);
			return new RemoteParamControlHttpResponse(method.getResponseBodyAsString(), status);
		} finally {
			method.releaseConnection();
		}
	}

}
