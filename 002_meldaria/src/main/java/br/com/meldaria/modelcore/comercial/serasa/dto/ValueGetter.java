/*
 * Lookup that returns a field's value as text, given the field name.
 */
package br.com.meldaria.modelcore.comercial.serasa.dto;

public interface ValueGetter {
	String getValue(String fieldname);
}
