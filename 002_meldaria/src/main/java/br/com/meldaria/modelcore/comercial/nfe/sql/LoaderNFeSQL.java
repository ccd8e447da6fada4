/*
 * Empty class with no fields or methods.
 */
package br.com.meldaria.modelcore.comercial.nfe.sql;

public class LoaderNFeSQL {

}
