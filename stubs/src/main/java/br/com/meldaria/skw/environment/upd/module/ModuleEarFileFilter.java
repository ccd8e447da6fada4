// Replacement for br.com.meldaria.skw.environment.upd.module.ModuleEarFileFilter (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.upd.module;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import br.com.meldaria.skw.environment.upd.PkgProperties;

/**
 * Finds the module ears of a deployment folder (ear files or exploded ear folders that carry
 * META-INF/pkg.properties).
 */
public class ModuleEarFileFilter {

	private ModuleEarFileFilter() {
	}

	public static List<PkgProperties> listEarPkgProperties(File deploymentDir) {
		List<PkgProperties> ret = new ArrayList<PkgProperties>();
		File[] files = deploymentDir == null ? null : deploymentDir.listFiles();
		if (files == null) {
			return ret;
		}
		for (File f : files) {
			if (!f.getName().endsWith(".ear")) {
				continue;
			}
			try {
				PkgProperties p = read(f);
				if (p != null && p.getPkgModule() != null) {
					ret.add(p);
				}
			} catch (IOException e) {
				System.err.println("Unreadable module " + f + ": " + e.getMessage());
			}
		}
		return ret;
	}

	public static PkgProperties listEarPkgProperties(File deploymentDir, String module) {
		for (PkgProperties p : listEarPkgProperties(deploymentDir)) {
			if (module.equals(p.getPkgModule())) {
				return p;
			}
		}
		return null;
	}

	/**
	 * The pkg.properties of one ear (file or folder), or null when it has none.
	 */
	public static PkgProperties read(File ear) throws IOException {
		Properties p = new Properties();
		if (ear.isDirectory()) {
			File f = new File(ear, PkgProperties.ENTRY);
			if (!f.isFile()) {
				return null;
			}
			InputStream in = new FileInputStream(f);
			try {
				p.load(in);
			} finally {
				in.close();
			}
			return new PkgProperties(p);
		}
		ZipFile zip = new ZipFile(ear);
		try {
			ZipEntry e = zip.getEntry(PkgProperties.ENTRY);
			if (e == null) {
				return null;
			}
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
