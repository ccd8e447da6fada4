// Stand-in for br.com.meldaria.skw.environment.pkgextension.ResponseGatewayAppkey (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.pkgextension;

/**
 * The gateway's answer about an add-on's application key.
 */
public class ResponseGatewayAppkey {

	private final String idAplicacao;

	public ResponseGatewayAppkey(String idAplicacao) {
		this.idAplicacao = idAplicacao;
	}

	public String getIdAplicacao() {
		return idAplicacao;
	}
}
