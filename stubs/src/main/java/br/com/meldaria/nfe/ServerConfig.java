// Replacement for br.com.meldaria.nfe.ServerConfig (the maker's NF-e library, not served by any registry).
package br.com.meldaria.nfe;

/**
 * Settings of the NF-e library. System properties: "sannfe.config.dir" (the configuration folder,
 * default "sannfe" under the working folder) and "sannfe.cert.dir" (the certificates folder,
 * relative to it; default "certificados").
 */
public class ServerConfig {

	private static final ServerConfig INSTANCE = new ServerConfig();

	private ServerConfig() {
	}

	public static ServerConfig getInstance() {
		return INSTANCE;
	}

	public String getDiretorioConfiguracao() {
		return System.getProperty("sannfe.config.dir", "sannfe");
	}

	public String getDiretorioCertificados() {
		return System.getProperty("sannfe.cert.dir", "certificados");
	}
}
