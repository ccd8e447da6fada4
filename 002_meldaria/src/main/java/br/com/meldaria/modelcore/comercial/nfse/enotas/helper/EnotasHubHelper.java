/*
 * Static helpers built from two parts. The first is a per-IBGE-code retry delay table that falls
 * back to 350 and stores that default on first lookup. The second loads a JSON template from the
 * classpath, resolved relative to the template package's marker interface.
 */
package br.com.meldaria.modelcore.comercial.nfse.enotas.helper;

import br.com.meldaria.modelcore.comercial.nfse.enotas.template.NFSeEnotasResourceLoarder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Helpers para plugins enotas
 */
public class EnotasHubHelper {

	private static final long DEFAULT_TRYTIME_JOB = 350;
	private static final String RPS_ENVIO_TEMPLATE = "NFSe-template-RPSEnvioLote.json";

	/**
	 * One static map shared by every caller in the class loader. Values set through setTryTimeJob
	 * persist for the life of the class.
	 */
	private static HashMap<Integer, Long> TRYTIME_JOB = new HashMap<Integer, Long>();
 
	public static long getTryTimeJob(int codigoIbge) {
		Long tryTime = TRYTIME_JOB.get(codigoIbge);
		// On a miss the default is stored, not just returned. For example, a first call for a code
		// with no entry puts 350 into the map and returns 350, and later calls read that stored
		// value.
		if (tryTime == null) {
			tryTime = DEFAULT_TRYTIME_JOB;
			TRYTIME_JOB.put(codigoIbge, tryTime);
		}
		return tryTime;
	}

	public static void setTryTimeJob(int codigoIbge, long tryTime) {
		TRYTIME_JOB.put(codigoIbge, tryTime);
	}

	/**
	 * Carrega o template JSON de envio de lote RPS.
	 * 
	 * @throws Exception
	 */
	public static JsonObject getRPSEnvioLoteAsJSONObject() throws Exception {
		// The name has no leading slash, so it resolves inside the template interface's package.
		// If the file is absent, this returns null and the reader construction fails.
		InputStream inputStreamObject = NFSeEnotasResourceLoarder.class.getResourceAsStream(RPS_ENVIO_TEMPLATE);
		JsonElement element = new JsonParser().parse(new InputStreamReader(inputStreamObject));
		// getAsJsonObject throws IllegalStateException if the template's root element is not a
		// JSON object.
		JsonObject jsonObject = element.getAsJsonObject();
		return jsonObject;
	}
}
