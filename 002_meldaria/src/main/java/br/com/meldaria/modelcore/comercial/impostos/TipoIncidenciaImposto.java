/*
 * Integer codes for what a tax applies to, from general through product, freight and discount.
 */
package br.com.meldaria.modelcore.comercial.impostos;

public interface TipoIncidenciaImposto {
    int GERAL = 0;
    int PRODUTO = 1;
    int SERVICO = 2;
    int FRETE = 3;
    int SEGURO = 4;
    int DESTAQUE = 5;
    int EMBALAGEM = 6;
    int JURO = 7;
    int DESCONTO = 8;
}
