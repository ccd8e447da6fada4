/*
 * Maps presentation-type codes to UI types. Each code is a single letter except SEARCH, whose code
 * is the word itself. of() ignores case and yields null for unknown or null input.
 */
package br.com.meldaria.modelcore.dataunit.utils;

public enum DDUIType {
	RICHTEXT("H"),
    IMAGE("I"),
    FILE("F"),
    SINGLEFILE("A"),
    MULTIFILE("M"),
    OPTIONSELECTOR("O"),
    SWITCH("S"),
    SEARCH("SEARCH");
    
	private final String value;
	
	private DDUIType(String value) {
		this.value = value;
	}
	
	public static DDUIType of(String s) {
		for(DDUIType e : values()) {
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
