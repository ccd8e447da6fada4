package br.com.meldaria.modelcore.homologacao.model;

import java.util.List;

/**
 * Uma linha do resultado de uma rotina do inspetor.
 */
public class ResponseItens {
	private List<Item> item;

	public void setItem(List<Item> item) {
		this.item = item;
	}
}
