/*
 * Turns a record-key map into JSON and then Base64, and decodes it back using the same Gson date
 * format. decodeId drops the data-unit name entry from the result, while decodeRawId keeps it.
 */
package br.com.meldaria.modelcore.dataunit.utils;

import br.com.meldaria.modelcore.dataunit.DataUnitFieldValue;

import com.google.gson.reflect.TypeToken;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class DataUnitIDUtils {
	public static final String DATA_UNIT_PROPERTY_NAME = "__DATA_UNIT_NAME__";
	
	/**
	 * getBytes here and new String in decodeRawId both use the platform default charset, so
	 * encoding and decoding match only on platforms with the same default.
	 */
	public static String encodeId(Map<String, DataUnitFieldValue> id) {
		return Base64Impl.encode(
				JsonUtils
					.getGson("DD/MM/YYYY HH:mm:ss")
					.toJson(id)
					.getBytes()
		);
	}
	
	public static Map<String, DataUnitFieldValue> decodeId(String recordId) {
		Map<String, DataUnitFieldValue> properties = decodeRawId(recordId);
		
		if (properties != null && properties.containsKey(DATA_UNIT_PROPERTY_NAME)) {
			properties.remove(DATA_UNIT_PROPERTY_NAME);
		}
		
		return properties;
	}
	
	public static Map<String, DataUnitFieldValue> decodeRawId(String recordId) {
		// An empty id, or a null result from the Base64 decode, gives null rather than an
		// exception.
		if (StringUtils.isEmpty(recordId)) {
			return null;
		}
		
		byte[] recordIdBase64 = Base64Impl.decode(recordId);
		
		if (recordIdBase64 == null) {
			return null;
		}
		
		return JsonUtils
				.getGson("DD/MM/YYYY HH:mm:ss")
				.fromJson(new String(recordIdBase64),
						(Type) new TypeToken<HashMap<String, DataUnitFieldValue>>(){}.getType());
	}
}
