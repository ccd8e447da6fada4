/*
 * Maps the one-letter type codes of field metadata to data types. of() ignores case and returns
 * null for an unknown or null code. toString() returns the code.
 */
package br.com.meldaria.modelcore.dataunit.utils;

public enum DDType {
	INTEGER("I"),
	DECIMAL("F"),
	DATE("D"),
	DATETIME("H"),
	TIME("T"),
	CLOB("C"),
	BLOB("B"),
	STRING("S");
	
	private final String value;
	
	private DDType(String value) {
		this.value = value;
	}
	
	public static DDType of(String s) {
		for(DDType e : values()) {
			if (e.value.equalsIgnoreCase(s)) {
				return e;
			}
		}
		
		return null;
	}
	
	public String toString() {
		return value;
	}
}
