/*
 * Declares LoaderSql, which has no fields or methods.
 */
package br.com.meldaria.modelcore.comercial.processors.resources;

public class LoaderSql{
	
}
