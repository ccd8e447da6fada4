/*
 * Represents one imported spreadsheet row: its row number, the dimension values found on it, and
 * one ValoresPeriodo per period read. Both lists are created lazily as LinkedLists, so getters
 * return an empty list instead of null until a setter replaces it.
 */
package br.com.meldaria.modelcore.util.impoexpoplanilha;

import java.util.LinkedList;
import java.util.List;

public class LinhaImportada {

	/**
	 * Stored as given; this class applies no base or range rule to it.
	 */
	private int numLinha;
	private List<DTO_Dimensao> dimensoes;
	private List<ValoresPeriodo> valoresPeriodo;

	public List<ValoresPeriodo> getValoresPeriodo() {
		if(valoresPeriodo == null) {
			valoresPeriodo = new LinkedList<ValoresPeriodo>();
		}
		return valoresPeriodo;
	}

	public void setValoresPeriodo(List<ValoresPeriodo> valoresPeriodo) {
		this.valoresPeriodo = valoresPeriodo;
	}

	public int getNumLinha() {
		return numLinha;
	}

	public void setNumLinha(int numLinha) {
		this.numLinha = numLinha;
	}

	public List<DTO_Dimensao> getDimensoes() {
		if(dimensoes == null) {
			dimensoes = new LinkedList<DTO_Dimensao>();
		}
		return dimensoes;
	}

	public void setDimensoes(List<DTO_Dimensao> dimensoes) {
		this.dimensoes = dimensoes;
	}

}
