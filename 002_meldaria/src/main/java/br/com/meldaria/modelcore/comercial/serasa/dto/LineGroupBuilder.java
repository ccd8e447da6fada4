/*
 * Contract that builds a line-group key from field values read through a ValueGetter.
 */
package br.com.meldaria.modelcore.comercial.serasa.dto;

public interface LineGroupBuilder {
	String getLineGroup(ValueGetter valueGetter);
}
