/*
 * Lists the custom UI types read from a field's UIType property, where each code equals the
 * constant's name. of() ignores case and returns null when nothing matches, so DataUnitDDUtils
 * falls back to its other UI rules.
 */
package br.com.meldaria.modelcore.dataunit.utils;

public enum DDUICustomType {
	SELECTDISTINCT("SELECTDISTINCT"),
	PASSWORD("PASSWORD"),
	COLORPICKER("COLORPICKER"),
	CHECKLIST("CHECKLIST"),
	PHONE("PHONE"),
	CGC_CPF("CGC_CPF"),
	CEP("CEP"),
	TEXTMASKED("TEXTMASKED");
	
	private final String value;
	
	private DDUICustomType(String value) {
		this.value = value;
	}
	
	public static DDUICustomType of(String s) {
		for(DDUICustomType e : values()) {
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
