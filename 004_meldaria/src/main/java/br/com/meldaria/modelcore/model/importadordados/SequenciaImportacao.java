/*
 * Holds a list of strings named tabela, which its getter and setter read and replace as a whole.
 */
package br.com.meldaria.modelcore.model.importadordados;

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
