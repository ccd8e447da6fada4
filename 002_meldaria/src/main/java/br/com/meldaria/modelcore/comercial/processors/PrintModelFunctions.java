/*
 * Static helpers for print templates: an amount spelled out in words, one line picked from a text
 * split or word-wrapped to a fixed width, a single-row SQL lookup, number parsing and accent
 * replacement. The methods share no state except the current JapeSession. pdes uses it as a cache.
 * Its key is the class name plus the generated SQL, so the same lookup within one session reaches
 * the database only once, including lookups that found no row.
 */
package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.MethodInfo.MethodInfo;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.Extenso;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class PrintModelFunctions {

	@MethodInfo(name = "", description = "Retorna o valor por extenso." + "E completa com # à direita", arguments = { "strValor", "tamExtenso" }, category = "Outra")
	public static String extenso(String strValor, int tamExtenso) {
		BigDecimal valor = BigDecimalUtil.ZERO_VALUE;

		try {
			// The string is first parsed as given. If that throws NumberFormatException, it is
			// read as Brazilian format: dots are removed as thousands separators and the comma
			// becomes the decimal point, so "1.234,56" is parsed as "1234.56".
			valor = BigDecimalUtil.valueOf(strValor.trim());
		} catch (NumberFormatException e) {
			strValor = strValor.replaceAll("\\.", ""); // remove pontos.
			strValor = strValor.replaceAll(",", "."); // troca virgula por ponto

			valor = BigDecimalUtil.valueOf(strValor.trim());
		}

		// The upper-cased words are right-padded with '#' up to tamExtenso characters.
		return StringUtils.padr(extenso(valor), tamExtenso, "#");
	}

	@MethodInfo(name = "", description = "Retorna o valor por extenso.", arguments = "valor", category = "Outra")
	public static String extenso(BigDecimal valor) {
		Extenso ext = new Extenso(valor);

		return ext.toString().toUpperCase();
	}

	/**
	 * Without a separator, the text is split on its own newlines, or word-wrapped when it has
	 * none.
	 */
	public static Object linha(Object value, int length, int lines) {
		return linha(value, length, lines, null);
	}

	/**
	 * Returns the requested 1-based line, right-padded to maxLineLen. A separator splits the text
	 * on it and on newlines, otherwise existing newlines split it, otherwise it is word-wrapped at
	 * maxLineLen. Each mode returns as soon as the requested line is collected, so the rest of the
	 * text is not processed.
	 */
	public static Object linha(Object value, int maxLineLen, int linhaSolicitada, Object sepChar) {
		List l = new ArrayList();

		String s = (value == null) ? "" : value.toString();
		String sep = (sepChar == null) ? null : sepChar.toString();

		int i;

		if (maxLineLen <= 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00723",
					new IllegalStateException("Função LINHA com parametro 'maxLen' <= 0"));
		}

		// Null and empty input both end up as "", which yields a blank padded line.
		s = StringUtils.getEmptyAsNull(s);
		if (s == null) {
			s = "";
		}

		if (linhaSolicitada <= 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00724",
					new IllegalStateException("Função LINHA com parametro 'linhaASolicitada' <= 0"));
		}

		if (sep != null) {
			if (sep.length() > 1) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00725",
						new IllegalStateException("Função LINHA com parametro 'sep' > 1"));
			} else {
				// substitui as quebras de linha existentes por sep
				if (s.indexOf("\n") > -1) {
					// Newlines are converted to sep so that both break lines. With sep ';',
					// "a\nb;c" gives the lines a, b, c.
					StringBuffer buf = new StringBuffer(s);
					StringUtils.replaceString("\n", sep, buf, true);
					s = buf.toString();
				}

				// StringTokenizer skips empty tokens, so consecutive separators do not produce
				// blank lines.
				StringTokenizer tok = new StringTokenizer(s, sep);

				while (tok.hasMoreTokens()) {
					l.add(tok.nextToken().trim());

					if (l.size() >= linhaSolicitada) {
						return StringUtils.padr(l.get(linhaSolicitada - 1), maxLineLen);
					}
				}
			}
		} else if (s.indexOf("\n") > -1) {
			// usa as quebras de linha existentes.
			StringTokenizer tok = new StringTokenizer(s, "\n");

			while (tok.hasMoreTokens()) {
				l.add(tok.nextToken().trim());

				if (l.size() >= linhaSolicitada) {
					return StringUtils.padr(l.get(linhaSolicitada - 1), maxLineLen);
				}
			}
		} else {
			int end;

			// Word wrap. For "abc defgh" with maxLineLen 5, the first chunk "abc d" is cut back to
			// "abc" and end becomes 4. The next chunk is "defgh".
			for (i = 0; i < s.length(); i = end) {
				end = Math.min(i + maxLineLen, s.length());

				String line = s.substring(i, end);

				// A chunk that ends in a space, is followed by a space, or reaches the end of the
				// text is kept whole.
				if (!line.endsWith(" ") && (end < s.length())) {
					char proximo = s.charAt(end);

					if (proximo != ' ') { // Se o proximo caractere não é espaço, recua até o último espaço

						int j = line.length();
						int oldEnd = end;

						// Walks back to the last space in the chunk, decrementing end once per
						// skipped character. The next chunk therefore starts right after that
						// space, and the line excludes it.
						while (--j >= 0) {
							if (line.charAt(j) == ' ') {
								break;
							}

							--end;
						}

						// Não encontrou nenhum espaço em branco na sublinha
						// então deixa sem corte no meio da palavra.
						if (j < 0) {
							// The chunk has no space, so the word is cut at exactly maxLineLen
							// characters.
							end = oldEnd;
						} else {
							line = line.substring(0, j);
						}
					}
				}

				// Trimming removes the leading space a chunk has when the previous cut fell just
				// before a space.
				l.add(line.trim());

				if (l.size() >= linhaSolicitada) {
					return StringUtils.padr(l.get(linhaSolicitada - 1), maxLineLen);
				}
			}
		}

		// padr vai com preenchido '' nos casos em que resultar null ou string
		// vazia.
		return StringUtils.padr((linhaSolicitada <= l.size()) ? l.get(linhaSolicitada - 1) : "", maxLineLen);
	}

	public static Object pdes(String sCol, String sTable, String sWhere) throws Exception {

		StringBuffer sSQL = new StringBuffer("");
		Object sResult = null;
		StringBuffer bufWhere = new StringBuffer(sWhere);
		// The where text goes through TextPlainProcessor.replaceOperatorsForSQL before it is
		// appended to the query.
		TextPlainProcessor.replaceOperatorsForSQL(bufWhere);
		sWhere = bufWhere.toString();

		sSQL.append(" SELECT "); 
		sSQL.append(sCol); 
		sSQL.append(" FROM "); 
		sSQL.append(sTable); 
		sSQL.append(" WHERE "); 
		sSQL.append(sWhere);

		String cacheKey = null;

		// Caching happens only inside a session. Without one, every call queries the database.
		if (JapeSession.hasCurrentSession()) {
			cacheKey = PrintModelFunctions.class.getName() + "@" + sSQL.toString();

			Object cached = JapeSession.getProperty(cacheKey);

			if (cached != null) {
				return cached;
			}
		}

		JdbcWrapper jdbcWrapper = null;

		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			// Only the first row is read, which ProcessorUtils.buildReturnPdes turns into the
			// result.
			jdbcWrapper.setMaxRows(10);
			
			PreparedStatement ps = jdbcWrapper.getPreparedStatement(sSQL.toString());
			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				sResult = ProcessorUtils.buildReturnPdes(rs);
			}
		} catch (Exception e) {
			// Any failure, including a failed SQL statement, is rethrown as a registered
			// IllegalArgumentException with the original as its cause.
			IllegalArgumentException ie = (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00726",
					new IllegalArgumentException());

			ie.initCause(e);

			e.printStackTrace();

			throw ie;
		} finally {
			// The session is closed in finally whether the query succeeded or not.
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}

		}

		// No row gives "". That value is cached too, so a repeated miss returns "" without
		// querying again.
		sResult = (sResult == null) ? new String("") : sResult;

		if (JapeSession.hasCurrentSession()) {
			JapeSession.putProperty(cacheKey, sResult);
		}

		return sResult;
	}

	public static double val(Object obj) {
		// Null gives 0. Otherwise the text is parsed by BigDecimalUtil, so "12.5" gives 12.5.
		return (obj == null) ? 0d : BigDecimalUtil.valueOf(obj.toString()).doubleValue();
	}

	@MethodInfo(name = "", description = "Troca os caracteres especiais do texto.", arguments = "variavel", category = "Outra")
	public static String trocaesp(String variavel) {
		StringBuffer buf = new StringBuffer(variavel);

		StringUtils.replaceAccentuatedChars(buf);

		return buf.toString();
	}

}
