/*
 * Resolves the SMTP settings used to send mail and writes back OAuth token data. Every lookup and
 * save is delegated to one ConfigEmailUtilDAO held in a static field. getConfigEMail tries three
 * sources in turn: a server record chosen by code, then the record flagged as default, then the
 * settings stored in a system parameter. It returns the first non-null result. Each public
 * operation wraps any exception in an IllegalStateException, registers it with SKError under the
 * same error code and throws the value the registry returns.
 */
package br.com.meldaria.modelcore.senders;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class ConfigEmailUtil {

	/**
	 * All static methods share this DAO, so replacing it through setConfigEmailUtilDAO changes the
	 * source for every later call.
	 */
	private static ConfigEmailUtilDAO configEmailUtilDAO = new ConfigEmailUtilDAO();

	/**
	 * Skips the by-code lookup, so the default server record or the parameter decides the result.
	 */
	public static ConfigEMail getConfigEMail() {
		return getConfigEMail(null);
	}

	/**
	 * Example: with codSmtp 3 and no config built for it, the record with PADRAO = 'S' is used. If
	 * that is also absent, the parameter string is parsed, and the result is null when that string
	 * is empty or "NENHUM".
	 */
	public static ConfigEMail getConfigEMail(BigDecimal codSmtp) {
		ConfigEMail cfg;
		try {
			cfg = null;

			if (codSmtp != null) {
				cfg = configEmailUtilDAO.getConfigEMailFromSmtpInstance(codSmtp);
			}
			if (cfg == null) {
				ConfigEMail smtpPadrao = configEmailUtilDAO.getConfigEMailFromDefaultSmtpInstance();
				if (smtpPadrao != null) {
					cfg = smtpPadrao;
				} else {
					cfg = configEmailUtilDAO.getConfigEMailFromParameter();
				}
			}
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04307",
					new IllegalStateException(e));
		}

		return cfg;
	}
	
	/**
	 * Both values are written to the server record keyed by codSmtp inside a single transaction
	 * opened by the DAO.
	 */
	public static void setTokenContasSMTP(BigDecimal codSmtp, String token, String expiraEm) {
		try {
			configEmailUtilDAO.saveContasSmtpTokenExpira(codSmtp, token, expiraEm);
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04307",
					new IllegalStateException(e));
		}
	}

	protected static void setConfigEmailUtilDAO(ConfigEmailUtilDAO configEmailUtilDAO) {
		ConfigEmailUtil.configEmailUtilDAO = configEmailUtilDAO;
	}

	/**
	 * When txOpen is true the DAO writes within the caller's running transaction; otherwise it
	 * opens its own.
	 */
	public static void saveMailConfigInParameter(String mailConfig, final String parameterName,
			final String parameterDescription, Boolean txOpen) throws MGEModelException {
		try {
			configEmailUtilDAO.saveMailConfigInParameter(mailConfig, parameterName, parameterDescription, txOpen);
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04307",
					new IllegalStateException(e));
		}
	}

	/**
	 * When built from a server record, servSMTP holds host and port joined by a colon and portSMTP
	 * holds the port, zero if absent. When built from the parameter string, portSMTP is null.
	 */
	public static class ConfigEMail {
		private final String remetente;
		private final String senhaEMail;
		private final String servSMTP;
		private final String typeConnection;
		private final String usuEMail;
		private final String ignoraCertificado;
		private final BigDecimal portSMTP;
		private final String useOAuth;
		private final BigDecimal codSMTP;
		private final BigDecimal codConfigsOAuth;
		private final String accessToken;
		private final String refreshToken;
		private final String expiresIn;
		

		public ConfigEMail(String servSMTP, BigDecimal portSMTP, String usuEMail, String senhaEMail, String typeConnection,
				String remetente, String ignoraCertificado, String useOAuth, BigDecimal codSMTP,
				BigDecimal codConfigsOAuth, String accessToken, String refreshToken, String expiresIn) {
			this.servSMTP = servSMTP;
			this.usuEMail = usuEMail;
			this.senhaEMail = senhaEMail;
			this.typeConnection = typeConnection;
			this.remetente = remetente;
			this.ignoraCertificado = ignoraCertificado;
			this.portSMTP = portSMTP;
			this.useOAuth = useOAuth;
			this.codSMTP = codSMTP;
			this.codConfigsOAuth = codConfigsOAuth;
			this.accessToken = accessToken;
			this.refreshToken = refreshToken;
			this.expiresIn = expiresIn;
		}

		public String getRemetente() {
			return remetente;
		}

		public String getSenhaEMail() {
			return senhaEMail;
		}

		public String getServSMTP() {
			return servSMTP;
		}

		public String getTypeConnection() {
			return typeConnection;
		}

		public String getUsuEMail() {
			return usuEMail;
		}

		public String getIgnoraCertificado() {
			return ignoraCertificado;
		}

		public BigDecimal getPortSMTP() {
			return portSMTP;
		}

		public String getUseOAuth() {
			return useOAuth;
		}

		public BigDecimal getCodSMTP() {
			return codSMTP;
		}

		public BigDecimal getCodConfigsOAuth() {
			return codConfigsOAuth;
		}

		public String getAccessToken() {
			return accessToken;
		}
	
		public String getRefreshToken() {
			return refreshToken;
		}

		public String getExpiresIn() {
			return expiresIn;
		}

	}
}
