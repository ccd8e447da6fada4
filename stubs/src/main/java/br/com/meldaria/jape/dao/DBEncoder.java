/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.DBEncoder.
 * Fits text to the database's character set (here: drops characters outside the BMP).
 */
package br.com.meldaria.jape.dao;

import java.sql.Connection;

public class DBEncoder {
	private static final DBEncoder INSTANCE = new DBEncoder();

	public static DBEncoder getInstance(Connection connection) {
		return INSTANCE;
	}

	public String encode(String source) {
		if (source == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(source.length());
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			if (!Character.isSurrogate(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
