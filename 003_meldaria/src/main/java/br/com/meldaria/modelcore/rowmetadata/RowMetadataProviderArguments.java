/*
 * Holds a provider's named arguments in a map, always seeded with the field name and provider id,
 * with typed getters that cast the stored value.
 */
package br.com.meldaria.modelcore.rowmetadata;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class RowMetadataProviderArguments {
	
	public static final String FIELD_NAME = "fieldName";
	public static final String PROVIDER_ID = "providerId";
	private Map<String, Object> arguments = new HashMap<String, Object>();
	
	public RowMetadataProviderArguments(String fieldName, String providerID) {
		put(FIELD_NAME, fieldName);
		put(PROVIDER_ID, providerID);
	}
	
	public void put(String key, Object value) {
		arguments.put(key, value);
	}
	
	public Object get(String key) {
		return arguments.get(key);
	}
	
	/**
	 * Casts without conversion, so a key holding another type throws ClassCastException; a missing
	 * key yields null.
	 */
	public String asString(String key) {
		return (String)get(key);
	}
	
	public BigDecimal asBigDecimal(String key) {
		return (BigDecimal)get(key);
	}
	
	public Timestamp asTimestamp(String key) {
		return (Timestamp)get(key);
	}

}
