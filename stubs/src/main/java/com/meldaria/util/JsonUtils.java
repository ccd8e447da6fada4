// Replacement for com.meldaria.util.JsonUtils: gson helpers written from the callers.
package com.meldaria.util;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

public class JsonUtils {

	private static final Gson GSON = new Gson();

	public static Gson getGson() {
		return GSON;
	}

	/** A Gson that writes and reads dates in the pattern. */
	public static Gson getGson(String datePattern) {
		return new GsonBuilder().setDateFormat(datePattern).create();
	}

	public static JsonElement parserString(String json) {
		return JsonParser.parseString(json);
	}

	/** Null or blank text gives null. */
	public static JsonObject convertStringToJsonObject(String json) {
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		return JsonParser.parseString(json).getAsJsonObject();
	}

	public static JsonArray convertStringToJsonArray(String json) {
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		return JsonParser.parseString(json).getAsJsonArray();
	}

	public static Map<String, Object> convertStringToJsonObjectToMap(String json) {
		if (json == null || json.trim().length() == 0) {
			return new LinkedHashMap<String, Object>();
		}
		Type t = new TypeToken<LinkedHashMap<String, Object>>() {
		}.getType();
		return GSON.fromJson(json, t);
	}

	public static String converteObjectToString(Object o) {
		return GSON.toJson(o);
	}

	public static JsonArray convertArrayToJsonArray(Collection<?> values) {
		JsonArray a = new JsonArray();
		if (values != null) {
			for (Object o : values) {
				a.add(GSON.toJsonTree(o));
			}
		}
		return a;
	}

	public static JsonArray convertArrayStringToJsonArray(String[] values) {
		JsonArray a = new JsonArray();
		if (values != null) {
			for (String v : values) {
				a.add(v);
			}
		}
		return a;
	}

	/** The object's members as Java values (numbers as Double, objects as maps, arrays as lists). */
	public static Map<String, Object> convertJsonObjectToMap(JsonObject o) {
		if (o == null) {
			return new LinkedHashMap<String, Object>();
		}
		Type t = new TypeToken<LinkedHashMap<String, Object>>() {
		}.getType();
		return GSON.fromJson(o, t);
	}

	/** The current row as an object: column label -> value (numbers, booleans, text; dates as milliseconds). */
	public static JsonObject buildJsonObjectFromResultSet(java.sql.ResultSet rs) throws java.sql.SQLException {
		JsonObject o = new JsonObject();
		java.sql.ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			Object v = rs.getObject(i);
			String name = md.getColumnLabel(i);
			if (v == null) {
				o.add(name, com.google.gson.JsonNull.INSTANCE);
			} else if (v instanceof Number) {
				o.addProperty(name, (Number) v);
			} else if (v instanceof Boolean) {
				o.addProperty(name, (Boolean) v);
			} else if (v instanceof java.util.Date) {
				o.addProperty(name, Long.valueOf(((java.util.Date) v).getTime()));
			} else if (v instanceof java.sql.Clob) {
				o.addProperty(name, StringUtils.clobAsString((java.sql.Clob) v));
			} else {
				o.addProperty(name, v.toString());
			}
		}
		return o;
	}

	/** The array items as objects of the class. */
	public static <T> List<T> wrap(JsonElement array, Class<T> type) {
		List<T> r = new ArrayList<T>();
		if (array == null || array.isJsonNull()) {
			return r;
		}
		if (array.isJsonArray()) {
			for (JsonElement e : array.getAsJsonArray()) {
				r.add(GSON.fromJson(e, type));
			}
		} else {
			r.add(GSON.fromJson(array, type));
		}
		return r;
	}

	public static JsonObject parseJsonObject(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof JsonElement) {
			JsonElement e = (JsonElement) value;
			return e.isJsonNull() ? null : e.isJsonPrimitive() ? JsonParser.parseString(e.getAsString()).getAsJsonObject() : e.getAsJsonObject();
		}
		return JsonParser.parseString(value.toString()).getAsJsonObject();
	}

	public static JsonArray parseJsonArray(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof JsonElement) {
			JsonElement e = (JsonElement) value;
			return e.isJsonNull() ? null : e.isJsonPrimitive() ? JsonParser.parseString(e.getAsString()).getAsJsonArray() : e.getAsJsonArray();
		}
		return JsonParser.parseString(value.toString()).getAsJsonArray();
	}

	public static boolean isEmpty(JsonElement e) {
		if (e == null || e.isJsonNull()) {
			return true;
		}
		if (e.isJsonObject()) {
			return e.getAsJsonObject().size() == 0;
		}
		if (e.isJsonArray()) {
			return e.getAsJsonArray().size() == 0;
		}
		return e.getAsString().trim().length() == 0;
	}

	// ---------------------------------------------------------------- reading members

	/** The member, or null when absent or JSON null. */
	public static JsonElement getJsonElement(JsonObject o, String name) {
		if (o == null || !o.has(name)) {
			return null;
		}
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? null : e;
	}

	/** Follows a dotted path ("a.b.c"). */
	public static JsonElement getJsonElementRecursive(JsonObject o, String path) {
		JsonElement cur = o;
		for (String part : path.split("\\.")) {
			if (cur == null || !cur.isJsonObject()) {
				return null;
			}
			cur = getJsonElement(cur.getAsJsonObject(), part);
		}
		return cur;
	}

	public static JsonObject getJsonObject(JsonObject o, String name) {
		JsonElement e = getJsonElement(o, name);
		return e == null ? null : e.isJsonObject() ? e.getAsJsonObject() : parseJsonObject(e);
	}

	public static JsonArray getJsonArray(JsonObject o, String name) {
		JsonElement e = getJsonElement(o, name);
		return e == null ? null : e.isJsonArray() ? e.getAsJsonArray() : parseJsonArray(e);
	}

	public static List<JsonObject> getJsonObjectList(JsonArray a) {
		List<JsonObject> r = new ArrayList<JsonObject>();
		if (a != null) {
			for (JsonElement e : a) {
				if (e != null && e.isJsonObject()) {
					r.add(e.getAsJsonObject());
				}
			}
		}
		return r;
	}

	public static Map<String, Object> getMap(JsonObject o, String name) {
		JsonObject m = getJsonObject(o, name);
		if (m == null) {
			return new LinkedHashMap<String, Object>();
		}
		Type t = new TypeToken<LinkedHashMap<String, Object>>() {
		}.getType();
		return GSON.fromJson(m, t);
	}

	/** The member as text (objects and arrays as JSON), or null. */
	public static String getString(JsonObject o, String name) {
		JsonElement e = getJsonElement(o, name);
		if (e == null) {
			return null;
		}
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	public static String getRequiredString(JsonObject o, String name) {
		String v = getString(o, name);
		if (v == null) {
			throw new IllegalArgumentException("Propriedade '" + name + "' obrigatória");
		}
		return v;
	}

	public static String getSafeValueIndexAsString(JsonArray a, int index) {
		if (a == null || index < 0 || index >= a.size() || a.get(index).isJsonNull()) {
			return null;
		}
		JsonElement e = a.get(index);
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	public static BigDecimal getBigDecimal(JsonObject o, String name) {
		JsonElement e = getJsonElement(o, name);
		if (e == null) {
			return null;
		}
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
			return e.getAsBigDecimal();
		}
		String s = e.getAsString().trim();
		return s.length() == 0 ? null : new BigDecimal(s);
	}

	public static BigDecimal getBigDecimalOrZero(JsonObject o, String name) {
		return BigDecimalUtil.getValueOrZero(getBigDecimal(o, name));
	}

	/** The member read as a number written 1.234,56 or 1234.56. */
	public static BigDecimal formatToBigDecimal(JsonObject o, String name) {
		JsonElement e = getJsonElement(o, name);
		if (e == null) {
			return null;
		}
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
			return e.getAsBigDecimal();
		}
		return StringUtils.convertToBigDecimal(e.getAsString());
	}

	public static BigDecimal formatToBigDecimalOrZero(JsonObject o, String name) {
		return BigDecimalUtil.getValueOrZero(formatToBigDecimal(o, name));
	}

	/** true for true, "true", "S" or 1; false when absent. */
	public static boolean getBoolean(JsonObject o, String name) {
		JsonElement e = getJsonElement(o, name);
		if (e == null) {
			return false;
		}
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) {
			return e.getAsBoolean();
		}
		return StringUtils.toBoolean(e.getAsString());
	}

	/** 0 when absent. */
	public static int getInt(JsonObject o, String name) {
		BigDecimal v = getBigDecimal(o, name);
		return v == null ? 0 : v.intValue();
	}

	/** Reads milliseconds, ISO dates or dd/MM/yyyy[ HH:mm:ss]. */
	public static Timestamp getTimestamp(JsonObject o, String name) {
		JsonElement e = getJsonElement(o, name);
		if (e == null) {
			return null;
		}
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
			return new Timestamp(e.getAsLong());
		}
		String s = e.getAsString().trim();
		if (s.length() == 0) {
			return null;
		}
		if (s.matches("\\d{9,}")) {
			return new Timestamp(Long.parseLong(s));
		}
		if (s.length() > 10 && s.charAt(4) == '-' && (s.endsWith("Z") || s.matches(".*[+-]\\d\\d:\\d\\d$"))) {
			return TimeUtils.buildTimeawareDate(s);
		}
		return TimeUtils.toTimestamp(s.replace('T', ' '));
	}

	/** The member of each object of the array, as text. */
	public static Collection<String> getChildrenAsStringCollection(JsonArray a, String name) {
		Collection<String> r = new ArrayList<String>();
		for (JsonObject o : getJsonObjectList(a)) {
			String v = getString(o, name);
			if (v != null) {
				r.add(v);
			}
		}
		return r;
	}

	/** The member of each object of the array, as a number. */
	public static Collection<BigDecimal> getChildrenAsBigDecimalCollection(JsonArray a, String name) {
		Collection<BigDecimal> r = new ArrayList<BigDecimal>();
		for (JsonObject o : getJsonObjectList(a)) {
			BigDecimal v = getBigDecimal(o, name);
			if (v != null) {
				r.add(v);
			}
		}
		return r;
	}

	/** The numbers of the array member of the object (items may be numbers or objects with a "data" member). */
	public static Collection<BigDecimal> getChildrenAsBigDecimalCollection(JsonObject o, String arrayName) {
		Collection<BigDecimal> r = new ArrayList<BigDecimal>();
		JsonArray a = getJsonArray(o, arrayName);
		if (a != null) {
			for (JsonElement e : a) {
				if (e == null || e.isJsonNull()) {
					continue;
				}
				if (e.isJsonPrimitive()) {
					String s = e.getAsString().trim();
					if (s.length() > 0) {
						r.add(new BigDecimal(s));
					}
				} else if (e.isJsonObject()) {
					BigDecimal v = getBigDecimal(e.getAsJsonObject(), "data");
					if (v != null) {
						r.add(v);
					}
				}
			}
		}
		return r;
	}

	public static void addProperty(JsonObject o, String name, String value) {
		o.addProperty(name, value);
	}

	public static void addProperty(JsonObject o, String name, boolean value) {
		o.addProperty(name, Boolean.valueOf(value));
	}

	/** Adds the value (numbers, booleans and text as JSON primitives; other objects as JSON trees). */
	public static void addProperty(JsonObject o, String name, Object value) {
		if (value == null) {
			o.add(name, com.google.gson.JsonNull.INSTANCE);
		} else if (value instanceof JsonElement) {
			o.add(name, (JsonElement) value);
		} else if (value instanceof Number) {
			o.addProperty(name, (Number) value);
		} else if (value instanceof Boolean) {
			o.addProperty(name, (Boolean) value);
		} else if (value instanceof String || value instanceof Character) {
			o.addProperty(name, value.toString());
		} else {
			o.add(name, GSON.toJsonTree(value));
		}
	}
}
