/*
 * Integer codes for how other taxes relate to a base: subtract, already included, add, none.
 */
package br.com.meldaria.modelcore.comercial.impostos;

public interface TipoCalculoOutrosImpostos {
    int SUBTRAIR = -1;
    int JA_INCLUSO = 0;
    int SOMAR = 1;
    int NENHUM = 2;
}
