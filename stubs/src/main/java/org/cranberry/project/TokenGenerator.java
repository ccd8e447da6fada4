// Stand-in for org.cranberry.project.TokenGenerator (licence and access-control helper of the maker, not served by any registry).
// Every licence or access check refuses; nothing is granted and no key is made.
package org.cranberry.project;

import java.sql.Timestamp;

/**
 * Remote-access tokens: none is made and none is valid.
 */
public class TokenGenerator {

	private final String domain;

	private TokenGenerator(String domain) {
		this.domain = domain;
	}

	public static TokenGenerator get(String domain) {
		return new TokenGenerator(domain);
	}

	public String buildToken(String kind, String id, Timestamp when) {
		throw new SecurityException("Remote access tokens are not issued in this build (" + domain + ")");
	}

	public boolean isRemoteAccessToken(String text) {
		return false;
	}

	public boolean isTokenValid(String token) {
		return false;
	}

	/** Revoking: no token was issued, so there is nothing to revoke; the request is logged. */
	public void revogateToken(String kind, String id) {
		CBLogger.info("revoke remote access token " + id + " (" + domain + "): none issued");
	}
}
