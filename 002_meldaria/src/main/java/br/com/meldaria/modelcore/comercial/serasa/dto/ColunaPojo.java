/*
 * Mutable holder that pairs a Column with its position and its list of row strings. The fields are
 * public and are also exposed through getters and setters.
 */
package br.com.meldaria.modelcore.comercial.serasa.dto;

import java.util.List;

public class ColunaPojo {
	public int ordem;
	public Column coluna;
	public List<String> linhas;

	public ColunaPojo(int ordem, Column coluna, List<String> linhas) {
		this.ordem = ordem;
		this.coluna = coluna;
		this.linhas = linhas;
	}

	public int getOrdem() {
		return ordem;
	}

	public void setOrdem(int ordem) {
		this.ordem = ordem;
	}

	public Column getColuna() {
		return coluna;
	}

	public void setColuna(Column coluna) {
		this.coluna = coluna;
	}

	public List<String> getLinhas() {
		return linhas;
	}

	public void setLinhas(List<String> linhas) {
		this.linhas = linhas;
	}

}
