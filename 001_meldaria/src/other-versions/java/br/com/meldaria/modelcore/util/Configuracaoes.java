/*
 * Groups a periocidade value, a period count, a FiltroEntidade detalhe and a map of extra named
 * options; addOption overwrites an option whose name is repeated.
 */
package br.com.meldaria.modelcore.util;

import java.util.HashMap;
import java.util.Map;

class Configuracaoes {
	
	Map<String, Object> otherOption = new HashMap<String, Object>();
	int periocidade;
	int quantidadePeriodos;
	FiltroEntidade detalhe;
	
	public Configuracaoes() {
		super();
	}

	public void addOption(String name, Object value) {
		otherOption.put(name, value);
	}

}
