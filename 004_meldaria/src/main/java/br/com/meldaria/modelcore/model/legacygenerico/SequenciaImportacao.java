/*
 * Holds a list of strings under a tabela property, with a plain getter and setter.
 */
package br.com.meldaria.modelcore.model.legacygenerico;

import java.util.List;

public class SequenciaImportacao {
	private List<String> tabela;

	public List<String> getTabela() {
		return tabela;
	}

	public void setTabela(List<String> tabela) {
		this.tabela = tabela;
	}

}
