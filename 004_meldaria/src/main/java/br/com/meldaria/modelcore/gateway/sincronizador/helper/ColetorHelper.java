/*
 * Static helpers that convert between a JSON array of tipo/ultimoEnviado entries and an ordered
 * map from type to timestamp, serialise objects to JSON with Gson, read an SQL resource from the
 * classpath, and resolve the partner code from SAS info. The two converters are inverses, and
 * insertion order survives a round trip.
 */
package br.com.meldaria.modelcore.gateway.sincronizador.helper;

import br.com.meldaria.modelcore.gateway.sincronizador.error.ColetorLoadFileException;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ColetorHelper {

	/**
	 * Local date-time pattern without a zone, used by getGson.
	 */
	public final static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	public static HashMap<String, Timestamp> convertJsonArrayToHashMap(JsonArray jsonArray) throws Exception {
		// LinkedHashMap keeps the array order. A repeated tipo overwrites the earlier timestamp
		// but keeps its first position.
		HashMap<String, Timestamp> hashMap = new LinkedHashMap<>();
		for (JsonObject json : JsonUtils.getJsonObjectList(jsonArray)) {
			// Timestamp.valueOf needs the JDBC form yyyy-mm-dd hh:mm:ss[.fffffffff]; any other
			// text throws IllegalArgumentException.
			hashMap.put(JsonUtils.getString(json, "tipo"), Timestamp.valueOf(JsonUtils.getString(json, "ultimoEnviado")));
		}

		return hashMap;
	}

	public static JsonArray convertHashMapToJsonArray(HashMap<String, Timestamp> hashMap) {
		JsonArray jsonArray = new JsonArray();

		for (Map.Entry<String, Timestamp> param : hashMap.entrySet()) {
			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("tipo", param.getKey());
			// Timestamp.toString writes the JDBC form, which convertJsonArrayToHashMap parses
			// back. A null value throws NullPointerException.
			jsonObject.addProperty("ultimoEnviado", param.getValue().toString());

			jsonArray.add(jsonObject);
		}

		return jsonArray;
	}

	public static String convertJson(List<Object> jsonObject) {
		Gson gson = new Gson();
		String jsonconvert = gson.toJson(jsonObject);
		return jsonconvert;
	}

	public static String convertJson(Object jsonObject) {
		// Date fields come out as day-month-year here. An argument whose static type is
		// List<Object> binds to the other overload at compile time and gets Gson defaults.
		Gson gson = new GsonBuilder().setDateFormat("dd-MM-yyyy").create();
		String jsonconvert = gson.toJson(jsonObject);
		return jsonconvert;
	}

	public static List<?> jsonFromObject(String json) {
		Gson gson = new Gson();
		// With a raw ArrayList target, Gson turns nested JSON objects into maps and numbers into
		// Double.
		List<?> retorno = (ArrayList<?>) gson.fromJson(json, ArrayList.class);
		return retorno;
	}

	/**
	 * Pretty-printing Gson that leaves HTML characters unescaped and formats dates with
	 * DATE_FORMAT.
	 */
	private static Gson getGson() {
		return new GsonBuilder().
				setDateFormat(ColetorHelper.DATE_FORMAT).
				disableHtmlEscaping().
				setPrettyPrinting().
				create();
	}

    public static String loadSql(String fileName) throws ColetorLoadFileException {
        try {
            // The name is resolved relative to this class's package unless it starts with a slash.
            return FileUtil.readStream(ColetorHelper.class.getResourceAsStream(fileName));
        } catch (IOException e) {
            // The registry call receives an error code and the new exception, and its result is
            // cast back so the caller gets the typed exception.
            throw (ColetorLoadFileException) SKError.registry(TSLevel.ERROR, "CORE_E06966",new ColetorLoadFileException(e));
        }
    }
    
    
    public static BigDecimal getCodigoParceiro() throws Exception {
    	// With no pattern info the result is zero, and server info is never consulted.
    	if (SASComm.getPatternInfo() == null) {
            return BigDecimal.ZERO;
        }
    	String strCliente = StringUtils.getNullAsEmpty(SASComm.getPatternInfo().getClientId());
    	// Falls back to the license client ID from server info. If both lookups give null, an
    	// error is registered and thrown.
    	if (strCliente == null) {
            strCliente = SASComm.getServerInfo().getLicenses().getClientID();
    	}
    	if (strCliente == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06967",new Exception("Não foi possível encontrar um código de parceiro vinculado ao SAS"));
    	}
    	// The BigDecimal constructor throws NumberFormatException for a non-numeric or empty ID.
    	return new BigDecimal(strCliente);
    }
    

}
