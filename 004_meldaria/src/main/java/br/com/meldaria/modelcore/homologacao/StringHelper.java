package br.com.meldaria.modelcore.homologacao;

/**
 * Text checks of the inspector.
 */
public class StringHelper {

	/**
	 * True when the text has at least one character that is not a blank.
	 */
	public static boolean isNotEmpty(String text) {
		return text != null && !text.trim().isEmpty();
	}
}
