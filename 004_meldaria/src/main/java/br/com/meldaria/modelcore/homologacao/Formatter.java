/*
 * Contract for turning one string into its formatted form.
 */
package br.com.meldaria.modelcore.homologacao;

public interface Formatter {

	public String format(String str);
}
