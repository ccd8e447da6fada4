/*
 * Single-letter codes for note types: a purchase-related group and an own-issue group. All eleven
 * letters are distinct, so each letter identifies one kind of note.
 */
package br.com.meldaria.modelcore.comercial.nfe;

public interface TipoNFe {

	// Itens relacionados a toda NotaFiscalCompra
	public static final String NFE_NORMAL_COMPRA = "N";
	public static final String NFE_COMPLEMENTAR = "O";
	public static final String NFE_AJUSTE = "A";

	/**
	 * Returns have their own letter here, apart from the own-issue returns E and L below.
	 */
	public static final String DEVOLUCAO_MERCADORIA = "D";

	// Itens de emissão própria
	public static final String NFE_NORMAL_VENDA_EMISSAO_PROPRIA = "V";
	public static final String NFE_DEVOLUCAO_VENDA_EMISSAO_PROPRIA = "E";
	public static final String NFE_DEVOLUCAO_COMPRA_EMISSAO_PROPRIA = "L";
	public static final String NFE_COMPLEMENTAR_EMISSAO_PROPRIA = "C";
	public static final String NFE_AJUSTE_EMISSAO_PROPRIA = "J";
	/**
	 * B marks an own-issue note for transport.
	 */
	public static final String NFE_DESTINADA_A_TRANSPORTE = "B";
	public static final String NFE_NORMAL_COMPRA_EMISSAO_PROPRIA = "P";

}
