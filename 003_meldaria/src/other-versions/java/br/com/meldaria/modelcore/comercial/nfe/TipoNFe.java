/*
 * Interface holding only one-letter string codes for kinds of NF-e: normal, complementary,
 * adjustment and goods return.
 */
package br.com.meldaria.modelcore.comercial.nfe;

public interface TipoNFe {
	/**
	 * Normal
	 */
	static final String NFE_NORMAL_COMPRA = "N";
	/**
	 * Complementar
	 */
	static final String NFE_COMPLEMENTAR = "O";
	/**
	 * Ajuste
	 */
	static final String NFE_AJUSTE = "A";
	/**
	 * Devolução de mercadoria
	 */
	static final String DEVOLUCAO_MERCADORIA = "D";
}
