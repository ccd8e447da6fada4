/*
 * Declares an empty public class that has no fields or methods.
 */
package br.com.meldaria.modelcore.comercial.serasa.resources;

public class LoadSql {

}
