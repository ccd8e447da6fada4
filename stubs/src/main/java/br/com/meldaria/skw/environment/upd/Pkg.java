// Replacement for br.com.meldaria.skw.environment.upd.Pkg (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.upd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A package file (a zip holding an ear and META-INF/pkg.properties).
 */
public class Pkg {

	private final File file;

	public Pkg(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public PkgProperties getProperties() throws IOException {
		ZipFile zip = new ZipFile(file);
		try {
			ZipEntry e = zip.getEntry(PkgProperties.ENTRY);
			if (e == null) {
				throw new IOException("Package " + file + " has no " + PkgProperties.ENTRY);
			}
			Properties p = new Properties();
			InputStream in = zip.getInputStream(e);
			try {
				p.load(in);
			} finally {
				in.close();
			}
			return new PkgProperties(p);
		} finally {
			zip.close();
		}
	}
}
