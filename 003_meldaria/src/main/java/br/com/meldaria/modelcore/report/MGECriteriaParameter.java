/*
 * Serializable description of one criteria parameter: its related expression, literal, name, type
 * code, prompt flag, required flag and optional extra parameters. The type is held as an int code
 * from 0 to 5, and static helpers convert between letter keys and these codes.
 */
package br.com.meldaria.modelcore.report;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MGECriteriaParameter implements Serializable {
	private static final long serialVersionUID = -8134151369381693664L;

	public static final int SIMPLE_PARAM = 0;
	public static final int DATE_LITERAL_PARAM = 1;
	public static final int INTEGER_PARAM = 2;
	public static final int DATE_TIME_LITERAL_PARAM = 3;
	public static final int FLOAT_PARAM = 4;
	public static final int ENTITY_PARAM = 5;
	public static final String SUPRESSED_PARAM = "#supressedParam#";
	/**
	 * Indexed by type code, so STR_TYPES[3] is H.
	 */
	public static final String[] STR_TYPES = new String[]{"S", "D", "I", "H", "F", "E"};

	/**
	 * Letter-to-code map matching STR_TYPES. It is filled once in the static block below.
	 */
	public static final Map<String, Integer> TYPES_BY_KEY = new HashMap<String, Integer>();

	static {
		TYPES_BY_KEY.put("S", 0);
		TYPES_BY_KEY.put("D", 1);
		TYPES_BY_KEY.put("I", 2);
		TYPES_BY_KEY.put("H", 3);
		TYPES_BY_KEY.put("F", 4);
		TYPES_BY_KEY.put("E", 5);
	}

	private String literal;
	private String relatedExpression;
	private boolean pronpt;
	private int type;
	private String name;

	private Map<String, String> extraParams;

	/**
	 * Defaults to true, unlike the other flags, so a parameter counts as required unless
	 * setRequired(false) is called.
	 */
	private boolean isRequired = true;

	public MGECriteriaParameter(String relatedExpression) {
		this.relatedExpression = relatedExpression;
	}

	public MGECriteriaParameter() {
	}

	public void setRelatedExpression(String relatedExpression) {
		this.relatedExpression = relatedExpression;
	}

	/**
	 * @return Returns the literal.
	 */
	public String getLiteral() {
		return literal;
	}

	/**
	 * @return Returns the relatedExpression.
	 */
	public String getRelatedExpression() {
		return relatedExpression;
	}

	/**
	 * Code 3 maps to T here. Code 0, and any code outside 1 to 5, falls back to S.
	 */
	public static String getStrType(int type) {
		switch (type) {
			case 1:
				return "D";
			case 2:
				return "I";
			case 3:
				return "T";
			case 4:
				return "F";
			case 5:
				return "E";
		}
		return "S";
	}

	public int getType() {
		return type;
	}

	public boolean isPronpt() {
		return pronpt;
	}

	/**
	 * Matching ignores case. Both F and N give 4, and T gives 3. S, null or any unlisted letter
	 * such as H gives 0.
	 */
	public static int resolvType(String type) {
		if ("D".equalsIgnoreCase(type)) {
			return 1;
		}
		if ("T".equalsIgnoreCase(type)) {
			return 3;
		}
		if ("F".equalsIgnoreCase(type)) {
			return 4;
		}
		if ("I".equalsIgnoreCase(type)) {
			return 2;
		}

		if ("N".equalsIgnoreCase(type)) {
			return 4;
		}
		if ("E".equalsIgnoreCase(type)) {
			return 5;
		}
		if ("S".equalsIgnoreCase(type)) {
			return 0;
		}
		return 0;
	}

	/**
	 * @param literal The literal to set.
	 */
	public void setLiteral(String literal) {
		this.literal = literal;
	}

	/**
	 * @param pronpt The pronpt to set.
	 */
	public void setPronpt(boolean pronpt) {
		this.pronpt = pronpt;
	}

	/**
	 * @param type The type to set.
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Joins the two fields with no separator, and a null field prints as null. For example,
	 * expression A with literal 1 gives A1.
	 */
	public String toString() {
		return new StringBuilder().append(this.relatedExpression).append(this.literal).toString();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, String> getExtraParams() {
		return this.extraParams;
	}

	public void setExtraParams(Map<String, String> extraParams) {
		this.extraParams = extraParams;
	}

	/**
	 * False both when no map was set and when the map is empty.
	 */
	public boolean hasExtraParams() {
		return ((this.extraParams != null) && (!this.extraParams.isEmpty()));
	}

	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}

	public boolean isRequired() {
		return this.isRequired;
	}
}
