/*
 * Looks up OAuth client settings by numeric code through a static ConfigsOAuthUtilDAO and returns
 * them as an immutable ConfigsOAuth value. Lookup failures are wrapped in an IllegalStateException
 * registered with SKError.
 */
package br.com.meldaria.modelcore.senders;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class ConfigsOAuthUtil {
	private static ConfigsOAuthUtilDAO configsOAuthUtilDAO = new ConfigsOAuthUtilDAO();

	public static ConfigsOAuth getConfigsOAuth() {
		return getConfigsOAuth(null);
	}

	public static ConfigsOAuth getConfigsOAuth(String codConfigsOAuthParam) {
		// The code arrives as text and is parsed before the try block, so a non-numeric value
		// throws NumberFormatException directly instead of the registered error.
		BigDecimal codConfigsOAuth = new BigDecimal(codConfigsOAuthParam);
		ConfigsOAuth configsOAuth = null;
		try {
			// Null comes back when the DAO finds no record for the code.
			configsOAuth = configsOAuthUtilDAO.getConfigsOAuthFromInstance(codConfigsOAuth);
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04307", new IllegalStateException(e));
		}
		return configsOAuth;
	}
	
	/**
	 * Replaces the DAO used by every later static lookup in this class.
	 */
	protected static void setConfigEmailUtilDAO(ConfigsOAuthUtilDAO configsOAuthUtilDAO) {
		ConfigsOAuthUtil.configsOAuthUtilDAO = configsOAuthUtilDAO;
	}

	/**
	 * Holds one ConfigsOAuth record's columns. The provedor value is what
	 * ConfigEmailUtilDAO.getTokensOAuth compares against "O".
	 */
	public static class ConfigsOAuth {
		private final String nome;
		private final String provedor;
		private final String clientID;
		private final String clientSecret;
		private final String urlAPIGoogle;
		private final String urlGetAccessToken;
		private final String urlGooglePeople;
		private final String redirectURI;
		private final String tenant;
		private final String scopes;
		/**
		 * Filled via String.format with the tenant to form the token endpoint; tenant "abc"
		 * replaces the single %s slot.
		 */
		public static final String MICROSOFT_TOKEN_URL_MASK = "https://login.microsoftonline.com/%s/oauth2/v2.0/token";

        public ConfigsOAuth(String nome, String provedor, String clientID, String clientSecret, String urlAPIGoogle, 
        					String urlGetAccessToken, String urlGooglePeople, String redirectURI, String tenant, String scopes) {
			this.nome = nome;
			this.provedor = provedor;
			this.clientID = clientID;
			this.clientSecret = clientSecret;
			this.urlAPIGoogle = urlAPIGoogle;
			this.urlGetAccessToken = urlGetAccessToken;
			this.urlGooglePeople = urlGooglePeople;
			this.redirectURI = redirectURI;
			this.tenant = tenant;
			this.scopes = scopes;
		}

		public String getNome() {
			return nome;
		}

		public String getProvedor() {
			return provedor;
		}

		public String getClientID() {
			return clientID;
		}

		public String getClientSecret() {
			return clientSecret;
		}

		public String getURLAPIGoogle() {
			return urlAPIGoogle;
		}

		public String getURLGetAccessToken() {
			return urlGetAccessToken;
		}

		public String getURLGooglePeople() {
			return urlGooglePeople;
		}

		public String getRedirectURI() {
			return redirectURI;
		}

		public String getTenant() {
			return tenant;
		}

		public String getScopes() {
			return scopes;
		}
	}
}
