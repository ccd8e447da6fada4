package br.com.meldaria.modelcore.evo.corpclub;

import br.com.meldaria.modelcore.evo.account.AccountHelper;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls of the corporate-club service (CorpclubConnection). Each returns the answer unchanged, or
 * null when no service was reached.
 */
public class CorpclubCalls {

	/**
	 * Joins this installation's partner to the club; the answer carries {"response": {...}}.
	 */
	public static CorpclubConnection.HttpResponse addPartnerToCorpclub(JsonObject eventInfo) {
		return CorpclubConnection.doPost("/partners", eventInfo);
	}

	/**
	 * Records a tracking event of the welcome flow (user_info built by CorpclubHelper.buildUserTrackingInfo).
	 */
	public static CorpclubConnection.HttpResponse sendTracking(JsonObject userInfo) {
		return CorpclubConnection.doPost("/tracking", userInfo);
	}

	/**
	 * Whether the welcome may be shown to this installation ({"data": true|false}).
	 */
	public static CorpclubConnection.HttpResponse checkSAS() {
		Map<String, String> parametros = new HashMap<String, String>();
		parametros.put("sas", AccountHelper.getSasId());
		return CorpclubConnection.doGet("/sas", parametros);
	}

	/**
	 * The queries to extract ({"data": {"queries": [{"query", "params"}...]}}) for the sas and db_type of the request.
	 */
	public static CorpclubConnection.HttpResponse get_queries(JsonObject request) {
		return CorpclubConnection.doPost("/queries", request);
	}

	/**
	 * An upload link for the data of the given key ({"data": {"link": url}}).
	 */
	public static CorpclubConnection.HttpResponse getS3Link(JsonObject json) {
		return CorpclubConnection.doPost("/upload-link", json);
	}
}
