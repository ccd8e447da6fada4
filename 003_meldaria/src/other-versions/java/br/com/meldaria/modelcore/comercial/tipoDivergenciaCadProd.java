/*
 * Kinds of product registration divergence: NCM, CEST and origin.
 */
package br.com.meldaria.modelcore.comercial;

enum tipoDivergenciaCadProd {
  NCM,
  CEST,
  ORIGEM
}
