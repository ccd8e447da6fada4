/*
 * Column data types for custom panels, each carrying a one-letter code returned by getTipo.
 */
package br.com.meldaria.modelcore.custompanel;

public enum CustomPanelDataType {

	STRING("S"),
	INTEGER("I"),
	DECIMAL("F"),
	DATE("D"),
	DATETIME("T");
	
	private String tipo;
	
	private CustomPanelDataType(String tipo) {
		this.tipo = tipo;
	}
	
	public String getTipo() {
		return this.tipo;
	}
}
