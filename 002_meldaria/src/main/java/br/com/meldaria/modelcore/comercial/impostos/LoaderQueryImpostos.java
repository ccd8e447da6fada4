/*
 * Declares an empty class with no fields or methods.
 */
package br.com.meldaria.modelcore.comercial.impostos;

public class LoaderQueryImpostos {
}
