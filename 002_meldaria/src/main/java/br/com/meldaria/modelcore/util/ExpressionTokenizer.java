package br.com.meldaria.modelcore.util;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Define um tokenizador para expressões.
 */
public class ExpressionTokenizer implements Serializable {

	/**
	 * Retorna uma lista de token dado o padrão para fazer o match.
	 * 
	 * @param buf
	 *            String buffer a ser utilizado para pesquisar o token.
	 * @param startPattern
	 *            Padrão que indica o início da expressão.
	 * @param endPattern
	 *            Padrão que indica o fim da expressão.
	 * @param builder
	 *            Objeto responsável por construir o conteúdo do token.
	 * @return uma lista de tokens com os conteúdos construídos pelo
	 *         {@link TokenBuilder}.
	 */
	public static List getTokens(StringBuffer buf, String startPattern, String endPattern, TokenBuilder builder)
			throws Exception {
		// Scans left to right. Each token is the text between a start pattern and the next end
		// pattern. Example: buf "a${x}b${y}", start "${", end "}". The first token is ['x'], with
		// build(..., 1, 4). The search resumes at 5 and the second token is ['y'], with build(...,
		// 6, 9).
		List result = new ArrayList();

		int matchIndex = 0, tokenDataStart, tokenDataEnd, bufIndex;
		// The next search starts one character after the end pattern's start, not after the whole
		// end pattern. Start patterns are not nested: "${a${b}}" yields the token "a${b".
		for (int searchStart = 0; (matchIndex = buf.indexOf(startPattern, searchStart)) > -1; searchStart = tokenDataEnd
				+ 1) {
			tokenDataStart = matchIndex + startPattern.length();
			tokenDataEnd = buf.indexOf(endPattern, tokenDataStart);

			// A start pattern with no end pattern after it aborts the whole scan. Tokens found
			// before it are discarded.
			if (tokenDataEnd == -1) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01469", new IllegalArgumentException(
						"Expressão mal formada: '" + startPattern + "' sem o finalizador '" + endPattern + "'."));

			}

			// If the end pattern directly follows the start pattern, the array has zero length.
			char[] cbuf = new char[tokenDataEnd - tokenDataStart];

			bufIndex = 0;
			for (int i = tokenDataStart; i < tokenDataEnd; i++, bufIndex++) {
				cbuf[bufIndex] = buf.charAt(i);
			}

			// matchIndex is where the start pattern begins, and tokenDataEnd is where the end
			// pattern begins.
			result.add(builder.build(cbuf, matchIndex, tokenDataEnd));
		}
		return result;
	}

	/**
	 * Interface que define um gerador de tokens.
	 */
	public interface TokenBuilder {
		/**
		 * Retorna o objeto que será armazenado no token.
		 * 
		 * @param chrBuffer
		 *            Buffer com os caracteres que contém o token.
		 * @param chrIndexIni
		 *            Índice inicial do buffer .
		 * @param chrIndexFim
		 *            Índice final do buffer .
		 */
		public Object build(char[] chrBuffer, int chrIndexIni, int chrIndexFim) throws Exception;
	}
}
