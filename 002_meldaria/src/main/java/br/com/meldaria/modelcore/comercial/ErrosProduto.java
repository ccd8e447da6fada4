/*
 * Two flags, product not found and missing lot, both starting false.
 */
package br.com.meldaria.modelcore.comercial;

class ErrosProduto {
	boolean produtoNaoLocalizado = false;
	boolean faltaLote = false;
}
