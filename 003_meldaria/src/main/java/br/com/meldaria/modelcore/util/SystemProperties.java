/*
 * Keeps one process-wide Properties table, filled from a stream or one key at a time, and reads it
 * back as a string, a boolean or a timestamp.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.TimeUtils;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Properties;

public class SystemProperties {

	private static Properties properties = new Properties();

	/**
	 * Only the exact string "true" counts; a missing key or "TRUE" gives false.
	 */
	public static boolean asBoolean(String name) {
		return "true".equals(properties.get(name));
	}

	public static Timestamp asTimestamp(String name) {
		return TimeUtils.buildTimestamp((String) properties.get(name));
	}

	public static String asString(String name) {
		return (String) properties.get(name);
	}

	/**
	 * Refuses to overwrite: a key that already has a value raises IllegalStateException.
	 */
	public static void putProperty(String key, String value) {
		if (properties.get(key) != null)
			throw new IllegalStateException(String.format("Erro Interno: Propriedade \"%s\" já definida no sistema.", key));
		properties.put(key, value);
	}

	public static void readProperties(InputStream in) throws Exception {
		properties.load(in);
		String skwVersion = SystemProperties.asString("versao");
		// Takes the text before the first "b" of "versao", so "4.2b10" gives "4.2". The key must
		// exist and contain "b".
		SASComm.setSkwVersion(skwVersion.substring(0, skwVersion.indexOf("b")));
	}

	public static Properties getProperties() {
		return properties;
	}

}
