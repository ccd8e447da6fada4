package br.com.meldaria.modelcore.snkstore.model;

/**
 * Paging data of an answer of the store: how many pages the listing has. The field is read
 * directly by the connection that walks the pages.
 */
public class ResponseDTO {

	public int totalPages;

}
