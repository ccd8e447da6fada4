/*
 * Service kinds, each carrying a one-letter code returned by get().
 */
package br.com.meldaria.modelcore.fiscal.utils;

public enum ServiceType {

	REINF ("R");

	private String type;

	private ServiceType(String type) {
		this.type = type;
	}

	public String get() {
		return type;
	}
}
