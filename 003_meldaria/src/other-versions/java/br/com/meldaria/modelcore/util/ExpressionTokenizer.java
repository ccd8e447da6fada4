/*
 * Collects, in order, each segment found between a start and an end marker, and turns each one
 * into an object through a builder the caller supplies.
 */
package br.com.meldaria.modelcore.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ExpressionTokenizer implements Serializable
{
	public static List getTokens(StringBuffer buf, String startToken, String endToken, ExpressionTokenizer.TokenBuilder tb) throws Exception
	{
		List result = new ArrayList();
		int sPos = 0;
		int tagPos = 0;
		int fimPos = 0;

		while ( (tagPos = buf.indexOf(startToken, sPos)) > -1 )
		{
			int cPos = tagPos + startToken.length();

			// A start marker with no end marker after it stops the whole scan with an exception.
			if ( (fimPos = buf.indexOf(endToken, cPos)) == -1 )
			{
				throw new IllegalArgumentException("Expressão mal formada: '" + startToken + "' sem o finalizador '" + endToken + "'.");
			}

			char[] cbuf = new char[fimPos - cPos];

			for ( int i = cPos, j = 0; i < fimPos; i++, j++ )
			{
				cbuf[j] = buf.charAt(i);
			}

			// For "a{x}b" with markers { and }, the builder gets the chars x, iniPos 1 and fimPos
			// 3.
			result.add(tb.build(cbuf, tagPos, fimPos));
			sPos = fimPos + 1;
		}

		return result;
	}

	public interface TokenBuilder
	{
		public Object build(char[] chars, int iniPos, int fimPos) throws Exception;
	}
}
