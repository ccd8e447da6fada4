// Stand-in for br.com.meldaria.skw.environment.ConsultaStatusVersao (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment;

/**
 * The maker's service that tells the support status of a system version: not reachable from this
 * build, so a query is refused.
 */
public class ConsultaStatusVersao {

	/**
	 * The status of a version.
	 */
	public static class StatusVersao {
		private final String versao;
		private final String status;

		public StatusVersao(String versao, String status) {
			this.versao = versao;
			this.status = status;
		}

		public String getVersao() {
			return versao;
		}

		public String getStatus() {
			return status;
		}
	}

	private ConsultaStatusVersao() {
	}

	public static StatusVersao loadStatusVersao(String versao) throws Exception {
		throw new UnsupportedOperationException("The version status service is not available in this build (version " + versao + ")");
	}
}
