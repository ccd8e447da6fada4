/*
 * Contract for an OAuth2 sign-in provider. It builds the authorization URL that carries a user's
 * state, accepts the returned authorization response with its decoded state, and exposes the
 * configured endpoints and app credentials.
 */
package br.com.meldaria.modelcore.oauth;

import java.io.Serializable;
import java.math.BigDecimal;

import org.apache.oltu.oauth2.client.response.OAuthAuthzResponse;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;

public interface OAuthProvider extends Serializable {
	String getRequestAuthURL(BigDecimal codUsu) throws OAuthSystemException;
	void initialize() throws Exception;
	void setAuthorizationResponse(OAuthAuthzResponse authResponse, OAuthStateData stateData) throws Exception;
	
	String getErrorPageUrl();
	String getSucessPageUrl();
	
	String getAuthorizationUrl();
	String getTokenLocatorUrl();
	String getAppId();
	String getAppSecret();
	String getAppRedirectUrl();
	
}
