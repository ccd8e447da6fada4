/*
 * Static functions called from print templates. They spell amounts in words, cut text into
 * fixed-width lines, run a single-value SQL lookup, parse numbers and replace accented characters.
 * Each method stands alone; pdes alone touches the database, with its own JDBC session.
 */
package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.MethodInfo.MethodInfo;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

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
	/**
	 * Retorna o valor por extenso.
	 * Obs.: Completa com "#" a direita
	 */
	@MethodInfo(name = "", description = "Retorna o valor por extenso.E completa com # à direita", arguments = { "strValor", "tamExtenso" }, category = "Outra")
	public static String extenso(String strValor, int tamExtenso) {
		BigDecimal valor = BigDecimalUtil.ZERO_VALUE;

		try {
			valor = BigDecimalUtil.valueOf(strValor.trim());
		} catch (NumberFormatException e) {
			// Fallback for Brazilian formatting: "1.234,56" loses its thousands dots and gets a
			// decimal point, becoming "1234.56". A failure on this second parse propagates.
			strValor = strValor.replaceAll("\\.", "");
			strValor = strValor.replaceAll(",", ".");
			valor = BigDecimalUtil.valueOf(strValor.trim());
		}

		return StringUtils.padr(extenso(valor), tamExtenso, "#");
	}

	/**
	 * Retorna o valor por extenso.
	 * Obs.: Não completa com "#"
	 */
	@MethodInfo(name = "", description = "Retorna o valor por extenso.", arguments = "valor", category = "Outra")
	public static String extenso(BigDecimal valor) {
		Extenso ext = new Extenso(valor);
		return ext.toString().toUpperCase();
	}

	/**
	 * Passes no separator, so text is split on newlines or word-wrapped.
	 */
	public static Object linha(Object value, int length, int lines) {
		return linha(value, length, lines, null);
	}

	/**
	 * Returns the requested 1-based line padded to maxLineLen, or a padded empty string when there
	 * are fewer lines. With sepChar, newlines become that separator and the text is split on it;
	 * otherwise existing newlines split it; failing both, it is word-wrapped. StringTokenizer
	 * skips empty tokens, so repeated separators give no blank lines.
	 */
	public static Object linha(Object value, int maxLineLen, int linhaSolicitada, Object sepChar) {

		List l = new ArrayList();
		String s = (value == null ? "" : value.toString());
		String sep = (sepChar == null ? null : sepChar.toString());

		if (maxLineLen <= 0) {
			throw new IllegalStateException("Função LINHA com parametro 'maxLen' <= 0");
		}

		s = StringUtils.getEmptyAsNull(s);

		if (s == null) {
			s = "";
		}

		if (linhaSolicitada <= 0) {
			throw new IllegalStateException("Função LINHA com parametro 'linhaASolicitada' <= 0");
		}

		if (sep != null) {
			if (sep.length() > 1) {
				throw new IllegalStateException("Função LINHA com parametro 'sep' > 1");
			}

			if (s.indexOf("\n") > -1) {
				StringBuffer buf = new StringBuffer(s);
				StringUtils.replaceString("\n", sep, buf, true);
				s = buf.toString();
			}

			StringTokenizer tok = new StringTokenizer(s, sep);

			while (tok.hasMoreTokens()) {
				l.add(tok.nextToken().trim());
				if (l.size() >= linhaSolicitada) {
					return StringUtils.padr((String) l.get(linhaSolicitada - 1), maxLineLen);
				}
			}

			return StringUtils.padr((linhaSolicitada <= l.size() ? (String) l.get(linhaSolicitada - 1) : ""), maxLineLen);
		} else {
			if (s.indexOf("\n") > -1) {
				StringTokenizer tok = new StringTokenizer(s, "\n");

				while (tok.hasMoreTokens()) {
					l.add(tok.nextToken().trim());

					if (l.size() >= linhaSolicitada) {
						return StringUtils.padr((String) l.get(linhaSolicitada - 1), maxLineLen);
					}
				}

				return StringUtils.padr((linhaSolicitada <= l.size() ? (String) l.get(linhaSolicitada - 1) : ""), maxLineLen);
			}

			// Trace for "abc def ghi" at width 5: chunk "abc d" is cut back to "abc" and the next
			// chunk starts after the space, at index 4. That yields "def" from "def g", then
			// "ghi". A chunk with no space is cut at full width.
			for (int i = 0; i < s.length();) {
				int end = Math.min((i + maxLineLen), s.length());
				String line = s.substring(i, end);

				// quebra no último espaço para não cortar palavras ao meio
				if (!line.endsWith(" ") && end < s.length()) {
					char proximo = s.charAt(end);

					if (proximo != ' ') {
						int j = line.length();
						int oldEnd = end;

						while (--j >= 0 && line.charAt(j) != ' ') {
							end--;
						}

						if (j < 0) {
							end = oldEnd;
						} else {
							line = line.substring(0, j);
						}

					}

				}

				l.add(line.trim());
				// Returns as soon as the requested line exists, so the rest of the text is never
				// scanned.
				if (l.size() >= linhaSolicitada) {
					return StringUtils.padr((String) l.get(linhaSolicitada - 1), maxLineLen);
				}

				i = end;
			}

			return StringUtils.padr((linhaSolicitada <= l.size() ? (String) l.get(linhaSolicitada - 1) : ""), maxLineLen);
		}
	}

	/**
	 * Interpretação da função PDES.<br>
	 * Realiza uma consulta no banco de dados e retorna somente o valor da primeira linha da consulta.<br>
	 */
	public static Object pdes(String sCol, String sTable, String sWhere) throws Exception {

		StringBuffer sSQL = new StringBuffer("");
		Object sResult = null;
		StringBuffer bufWhere = new StringBuffer(sWhere);

		// Only the condition goes through replaceOperatorsForSQL; column, table and condition are
		// then concatenated into the statement as given.
		TextPlainProcessor.replaceOperatorsForSQL(bufWhere);

		sWhere = bufWhere.toString();

		sSQL.append(" SELECT ");
		sSQL.append(sCol);
		sSQL.append(" FROM ");
		sSQL.append(sTable);
		sSQL.append(" WHERE ");
		sSQL.append(sWhere);

		JdbcWrapper jdbcWrapper = null;
		PreparedStatement ps;
		ResultSet rs;

		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			// Caps the result set at 10 rows, of which only the first is read.
			jdbcWrapper.setMaxRows(10);
			ps = jdbcWrapper.getPreparedStatement(sSQL.toString());
			rs = ps.executeQuery();

			if (rs.next()) {
				sResult = ProcessorUtils.buildReturnPdes(rs);
			}

		} catch (Exception e) {
			// Any failure is printed and rethrown as IllegalArgumentException with the original as
			// cause.
			IllegalArgumentException ie = new IllegalArgumentException();
			ie.initCause(e);
			e.printStackTrace();

			throw ie;
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}

		}

		return (sResult == null ? new String("") : sResult);
	}

	public static double val(Object obj) {

		// null counts as 0; other values are parsed from toString, so "12.5" gives 12.5.
		return (obj == null) ? 0 : BigDecimalUtil.valueOf(obj.toString()).doubleValue();

	}

	@MethodInfo(name = "", description = "Troca os caracteres especiais do texto.", arguments = { "variavel" }, category = "Outra")
	public static String trocaesp(String variavel) {
		StringBuffer buf = new StringBuffer(variavel);
		// The result is read back from the buffer after replaceAccentuatedChars, so the input
		// String itself is not modified.
		StringUtils.replaceAccentuatedChars(buf);
		return buf.toString();
	}

}
