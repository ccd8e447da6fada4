/*
 * Holds the name of one worksheet and the rows imported from it. getLinhas creates an empty
 * LinkedList on first access, so callers can append rows without checking for null.
 */
package br.com.meldaria.modelcore.util.impoexpoplanilha;

import java.util.LinkedList;
import java.util.List;

public class Aba {
	
	private String nomeAba;
	private List<LinhaImportada> linhas;

	public String getNomeAba() {
		return nomeAba;
	}
	
	public void setNomeAba(String nomeAba) {
		this.nomeAba = nomeAba;
	}
	
	public List<LinhaImportada> getLinhas() {
		if(linhas == null) {
			linhas = new LinkedList<LinhaImportada>();
		}
		return linhas;
	}

	public void setLinhas(List<LinhaImportada> linhas) {
		this.linhas = linhas;
	}
}
