package br.com.meldaria.modelcore.labs.loginunico;

import br.com.meldaria.hubclient.HubClient;
import br.com.meldaria.hubclient.HubClientRequest;
import br.com.meldaria.hubclient.HubClientResponse;

import com.google.gson.Gson;

/**
 * Sends the single-login requests to the hub as JSON and wraps the status and body in
 * LoginUnicoResponse. It never throws: a request that cannot reach the hub comes back as status
 * 503, which none of the LoginUnicoResponse checks accept, so the callers log it as a failure.
 */
public class LoginUnicoConnection {

	private static final String LOGIN_UNICO_HUB = "loginUnico/";
	private static final int SERVICE_UNAVAILABLE = 503;

	/**
	 * @param resource the service path, for example "/token" or "/usuario"
	 * @param body the object serialized as the JSON body; null sends no body
	 */
	public static LoginUnicoResponse doPost(String resource, Object body) {
		try {
			HubClientRequest hubRequest = new HubClientRequest(LOGIN_UNICO_HUB, resource);
			hubRequest.setMethod(HubClientRequest.Methods.POST);
			hubRequest.setContentType(HubClientRequest.ContentType.JSON);

			if (body != null) {
				hubRequest.setStringBody(new Gson().toJson(body));
			}

			HubClientResponse hubResponse = new HubClient(HubClient.CONFIG_CONTINUE_WHEN_ERROR).execute(hubRequest);

			return new LoginUnicoResponse(hubResponse.getStringBody(), hubResponse.getResponseCode());
		} catch (Exception e) {
			return new LoginUnicoResponse(e.getMessage(), SERVICE_UNAVAILABLE);
		}
	}
}
