// Replacement for br.com.meldaria.nfe.io.FilePfx (the maker's NF-e library, not served by any registry).
package br.com.meldaria.nfe.io;

import java.io.File;

/**
 * A certificate (PKCS#12) file.
 */
public class FilePfx extends File {

	private static final long serialVersionUID = 1L;

	public FilePfx(File parent, String child) {
		super(parent, child);
	}

	public FilePfx(String path) {
		super(path);
	}
}
