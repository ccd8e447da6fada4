/*
 * Holds settings fields plus a map of extra options, where addOption overwrites any earlier value
 * under the same name.
 */
package br.com.meldaria.modelcore.util;

import java.util.HashMap;
import java.util.Map;

class Configuracaoes {
	int periocidade;
	int quantidadePeriodos;
	String calculoDesvioInverso;
	FiltroEntidade detalhe;
	boolean isDiaria;
	Map<String, Object> otherOption = new HashMap<>();

	public Configuracaoes() {
	}

	public void addOption(String name, Object value) {
		otherOption.put(name, value);
	}
}
