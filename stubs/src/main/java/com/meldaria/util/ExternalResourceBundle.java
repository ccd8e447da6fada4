// Replacement for com.meldaria.util.ExternalResourceBundle: translations kept outside the program, in the folder of
// the setting "meldaria.i18n.dir" (default: i18n under the working folder), one subfolder per version.
package com.meldaria.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class ExternalResourceBundle {

	private static final Map<String, ResourceBundle> CACHE = new ConcurrentHashMap<String, ResourceBundle>();

	private static File versionDir(String version) {
		File base = new File(System.getProperty("meldaria.i18n.dir", "i18n"));
		return new File(base, StringUtils.getNullAsEmpty(version));
	}

	/** The bundle <dir>/<version>/i18n/<owner class name>_<locale>.properties (UTF-8), or null when absent. */
	public static ResourceBundle getExternalBundle(String version, String locale, Class<?> owner) throws Exception {
		File f = new File(new File(versionDir(version), "i18n"), owner.getName() + "_" + locale + ".properties");
		String key = f.getAbsolutePath();
		ResourceBundle b = CACHE.get(key);
		if (b != null) {
			return b;
		}
		if (!f.isFile()) {
			return null;
		}
		InputStream in = new FileInputStream(f);
		try {
			b = new PropertyResourceBundle(new InputStreamReader(in, StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
		CACHE.put(key, b);
		return b;
	}

	/** The file <dir>/<version>/<locale>/<i18nFile> (it may not exist). */
	public static File getExternalI18nJson(String locale, String i18nFile, String version) {
		return new File(new File(versionDir(version), locale), i18nFile);
	}

	public static void clearBundleCache() {
		CACHE.clear();
	}
}
