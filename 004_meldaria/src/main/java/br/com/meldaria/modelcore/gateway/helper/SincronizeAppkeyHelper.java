/*
 * Pushes application appkeys to a console endpoint and marks them as sent. sincronize loads rows
 * with the AppkeyToSave.sql resource and posts them as a JSON array, and updateStatusSincronize
 * then runs the AppkeyToUpdate.sql resource with a WHERE APPKEY IN clause appended. The update
 * runs only after the post returns; on a non-200 status the response body is read as a JSON array
 * of objects, and their appkey entries are left out of that clause. Any exception is printed and
 * swallowed, so a failed run leaves its rows unmarked.
 */
package br.com.meldaria.modelcore.gateway.helper;

import br.com.meldaria.modelcore.gateway.dto.appkey.ApplicantionDTO;
import br.com.meldaria.modelcore.gateway.repository.GatewayRepository;
import br.com.meldaria.modelcore.gateway.sincronizador.service.ConsoleConnection;
import br.com.meldaria.skw.environment.utils.FileUtil;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SincronizeAppkeyHelper {
	
	private final static String ENDPOINT = "/meldaria/application";
	
	public static void sincronize() {
		try {
			String saveSql = FileUtil.readStream(SincronizeAppkeyHelper.class.getResourceAsStream("sql/AppkeyToSave.sql"));
			List<ApplicantionDTO> applicantionDTOList = GatewayRepository.findApplicationData(saveSql);
			// Nothing is posted or updated when the query returns no rows.
			if (hasDataToSend(applicantionDTOList)) {
				String json = generateJson(applicantionDTOList);
				ConsoleConnection.HttpResponse response = ConsoleConnection.doPost(ENDPOINT, json, 0);
				updateStatusSincronize(applicantionDTOList, response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static Boolean hasDataToSend(List<ApplicantionDTO> list) {
		return !list.isEmpty();
	}
	
	private static String generateJson(List<ApplicantionDTO> list) {
		Type listType = new TypeToken<List<ApplicantionDTO>>() {}.getType();
		Gson gson = new Gson();
		return gson.toJson(list, listType);
	}
	
	private static void updateStatusSincronize(List<ApplicantionDTO> list, ConsoleConnection.HttpResponse response) throws Exception {
		StringBuilder appkeys = new StringBuilder();
		StringBuilder updateSql = new StringBuilder(FileUtil.readStream(SincronizeAppkeyHelper.class.getResourceAsStream("sql/AppkeyToUpdate.sql")));
		JsonArray appkeyErrors = null;
		
		if (response.getStatus() != 200) {
			appkeyErrors = response.getJsonBody().getAsJsonArray();
		}
		
		updateSql.append("WHERE APPKEY IN ("); 
		
		for (ApplicantionDTO applicantionDTO : list) {
			appkeys = createCriteria(appkeys, applicantionDTO.getAppkey(), appkeyErrors);
		}
		
		updateSql.append(appkeys);
		updateSql.append(")");
		
		GatewayRepository.updateStatusAppkey(updateSql.toString());
		
	}
	
	/**
	 * Appends one quoted appkey unless the console rejected it, putting commas between entries and
	 * doubling single quotes; for keys a, b, c with errors [{"appkey":"b"}] the list becomes 'a',
	 * 'c'.
	 */
	private static StringBuilder createCriteria(StringBuilder appkeys, String appkey, JsonArray appkeyErrors) {
		// appkeys rejected by the console are left out of the update
		if (isSincronizeError(appkey, appkeyErrors)) {
		    return appkeys;
		}
		if (appkeys.length() > 0) {
		    appkeys.append(", ");
		}
		appkeys.append("'");
		appkeys.append(String.valueOf(appkey).replace("'", "''"));
		appkeys.append("'");
	
		return appkeys;
	}
	
	private static Boolean isSincronizeError(String appkey, JsonArray appkeyErrors) {
		if (appkeyErrors == null) {
			return false;
		}
		
		if (appkeyErrors.size() == 0) {
			return false;
		}
		
		for (JsonElement element : appkeyErrors) {			
			// The JsonElement string keeps its JSON quotes, so they are stripped before the
			// case-insensitive comparison with the appkey.
			String appkeyError = element.getAsJsonObject().get("appkey").toString().replaceAll("\"", "");
			if (appkey.equalsIgnoreCase(appkeyError)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Standalone demo: serialises three one-entry maps to a JSON array and prints each appkey
	 * element, which shows with its JSON quotes, as in "banana".
	 */
	public static void main(String[] args) {
		List<Map<String, String>> list = new ArrayList<>();
		Map<String, String> map1 = new HashMap<>();
		Map<String, String> map2 = new HashMap<>();
		Map<String, String> map3 = new HashMap<>();
 		
		map1.put("appkey", "abacaxi");
		map2.put("appkey", "banana");
		map3.put("appkey", "maçã");
		
		list.add(map1);
		list.add(map2);
		list.add(map3);
		
		Type type = new TypeToken<List<Map<String, String>>>() {}.getType();
		Gson gson = new Gson();
		
		JsonElement element = gson.toJsonTree(list, type);
		
		JsonArray dados = element.getAsJsonArray();
		
		for (JsonElement jsonElement : dados) {
			System.out.println(jsonElement.getAsJsonObject().get("appkey"));
		}
		
	}

}
