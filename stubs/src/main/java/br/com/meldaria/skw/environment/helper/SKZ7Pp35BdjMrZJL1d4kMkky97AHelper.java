// Stand-in for br.com.meldaria.skw.environment.helper.SKZ7Pp35BdjMrZJL1d4kMkky97AHelper (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.helper;

import java.io.File;

/**
 * Unpacker of the maker's protected add-on files. Hidden content is not decoded in this build:
 * p() refuses, and the key constant holds no key.
 */
public class SKZ7Pp35BdjMrZJL1d4kMkky97AHelper {

	public static final String Ltx9FshF6mo4AkoMn0QRew = null;

	private SKZ7Pp35BdjMrZJL1d4kMkky97AHelper() {
	}

	public static void p(File file, String folder, String key) {
		throw new UnsupportedOperationException("Protected add-on files are not unpacked in this build: " + (file == null ? null : file.getName()));
	}
}
