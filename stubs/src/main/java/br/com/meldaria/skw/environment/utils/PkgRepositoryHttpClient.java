// Replacement for br.com.meldaria.skw.environment.utils.PkgRepositoryHttpClient (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.utils;

import br.com.meldaria.skw.environment.builder.HttpRequestBuilder;

/**
 * Requests to the package repository, whose address is the system property
 * "skw.pkg.repository.url"; with none set, requests are refused.
 */
public class PkgRepositoryHttpClient {

	private PkgRepositoryHttpClient() {
	}

	public static HttpRequestBuilder newRequest(String path) {
		String base = System.getProperty("skw.pkg.repository.url");
		if (base == null || base.trim().isEmpty()) {
			throw new IllegalStateException("No package repository configured (system property skw.pkg.repository.url)");
		}
		String b = base.trim();
		if (b.endsWith("/") && path.startsWith("/")) {
			b = b.substring(0, b.length() - 1);
		}
		return HttpRequestBuilder.newRequest(b + path);
	}
}
