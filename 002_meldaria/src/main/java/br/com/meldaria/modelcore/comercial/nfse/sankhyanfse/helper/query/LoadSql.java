/*
 * Declares an empty public class with no fields or methods.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.helper.query;

public class LoadSql {

}
