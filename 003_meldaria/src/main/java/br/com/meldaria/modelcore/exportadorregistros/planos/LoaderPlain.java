/*
 * Empty public class with no fields or methods, so it carries no behavior.
 */
package br.com.meldaria.modelcore.exportadorregistros.planos;

public class LoaderPlain {

}
