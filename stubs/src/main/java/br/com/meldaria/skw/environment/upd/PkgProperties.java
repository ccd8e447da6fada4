// Replacement for br.com.meldaria.skw.environment.upd.PkgProperties (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.upd;

import java.util.Properties;

/**
 * The identity of a package or deployed module: the entries pkg.module, pkg.version and
 * pkg.description of its META-INF/pkg.properties.
 */
public class PkgProperties {

	public static final String ENTRY = "META-INF/pkg.properties";

	private final Properties properties;

	public PkgProperties(Properties properties) {
		this.properties = properties;
	}

	public String getPkgModule() {
		return properties.getProperty("pkg.module");
	}

	public String getPkgVersion() {
		return properties.getProperty("pkg.version");
	}

	public String getPkgDescription() {
		return properties.getProperty("pkg.description", getPkgModule());
	}
}
