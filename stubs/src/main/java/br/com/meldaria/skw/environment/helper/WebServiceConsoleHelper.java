// Stand-in for br.com.meldaria.skw.environment.helper.WebServiceConsoleHelper (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.helper;

import br.com.meldaria.skw.environment.pkgextension.ResponseGatewayAppkey;

/**
 * Queries of the maker's console gateway: not reachable from this build, so refused.
 */
public class WebServiceConsoleHelper {

	private WebServiceConsoleHelper() {
	}

	public static ResponseGatewayAppkey getPropertiesAppkey(String appKey) {
		throw new UnsupportedOperationException("The console gateway is not available in this build: application key not checked");
	}
}
