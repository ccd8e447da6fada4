/*
 * Checked exception with an optional message, so callers must catch or declare it.
 */
package br.com.meldaria.modelcore.util;

public class ArquivoVazioException extends Exception {
	public ArquivoVazioException() { }
	public ArquivoVazioException(String msg) { super(msg); }
}
