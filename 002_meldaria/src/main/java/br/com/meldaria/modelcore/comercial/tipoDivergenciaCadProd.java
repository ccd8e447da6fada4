/*
 * Declares four package-private constants: NCM, CEST, ORIGEM and CODFCI.
 */
package br.com.meldaria.modelcore.comercial;

enum tipoDivergenciaCadProd {

    NCM,
    CEST,
    ORIGEM,
    CODFCI

}
