// Replacement for com.meldaria.util.UrlUtils: query parameters of URLs.
package com.meldaria.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class UrlUtils {

	/** Sets the parameters in the URL's query (replacing the ones of the same name, adding the others). */
	public static String updateURLParameters(String url, Map<String, String> params) {
		if (url == null) {
			return null;
		}
		String base = url;
		String fragment = "";
		int hash = base.indexOf('#');
		if (hash >= 0) {
			fragment = base.substring(hash);
			base = base.substring(0, hash);
		}
		Map<String, String> query = new LinkedHashMap<String, String>();
		int q = base.indexOf('?');
		if (q >= 0) {
			for (String pair : base.substring(q + 1).split("&")) {
				if (pair.length() == 0) {
					continue;
				}
				int eq = pair.indexOf('=');
				query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
			}
			base = base.substring(0, q);
		}
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				query.put(e.getKey(), StringUtils.urlScape(e.getValue()));
			}
		}
		StringBuilder b = new StringBuilder(base);
		char sep = '?';
		for (Map.Entry<String, String> e : query.entrySet()) {
			b.append(sep).append(e.getKey()).append('=').append(e.getValue());
			sep = '&';
		}
		return b.append(fragment).toString();
	}
}
