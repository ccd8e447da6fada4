// Replacement for com.meldaria.util.ClobUtil: reads CLOB columns.
package com.meldaria.util;

import java.io.Reader;
import java.sql.Clob;

public class ClobUtil {

	/** The characters of the CLOB (null for null). */
	public static char[] getClobToChar(Clob clob) throws Exception {
		if (clob == null) {
			return null;
		}
		Reader r = clob.getCharacterStream();
		try {
			StringBuilder b = new StringBuilder();
			char[] c = new char[8192];
			int n;
			while ((n = r.read(c)) > 0) {
				b.append(c, 0, n);
			}
			return b.toString().toCharArray();
		} finally {
			r.close();
		}
	}
}
