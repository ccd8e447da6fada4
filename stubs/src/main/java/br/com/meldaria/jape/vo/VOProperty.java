/*
 * Replacement for the persistence layer class br.com.meldaria.jape.vo.VOProperty.
 * One property (name and value) of a value object.
 */
package br.com.meldaria.jape.vo;

public class VOProperty {
	private final String name;
	private final Object value;

	public VOProperty(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		return name + "=" + value;
	}
}
