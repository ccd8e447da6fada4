/*
 * Chooses the SMTP configuration used to send e-mail by asking a static ConfigEmailUtilDAO for up
 * to three sources in turn and stopping at the first non-null answer. ConfigEMail is the immutable
 * value that carries the server, credentials, connection type, sender and certificate flag as
 * strings. The DAO field is shared by all callers, and setConfigEmailUtilDAO replaces it for every
 * later lookup.
 */
package br.com.meldaria.modelcore.senders;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class ConfigEmailUtil {
    private static ConfigEmailUtilDAO configEmailUtilDAO = new ConfigEmailUtilDAO();

    public static ConfigEMail getConfigEMail() {
        // A null code skips the per-code lookup, so the search starts at the default server.
        return getConfigEMail(null);
    }

    // Order: SMTP server by code, then default SMTP server, then the system parameter
    public static ConfigEMail getConfigEMail(BigDecimal codSmtp) {
        ConfigEMail cfg = null;

        try {
            if (codSmtp != null) {
                cfg = configEmailUtilDAO.getConfigEMailFromSmtpInstance(codSmtp);
            }

            // Null both when no code was given and when the code matched no server; for example,
            // code 10 with no row falls back to the default.
            if (cfg == null) {
                ConfigEMail smtpPadrao = configEmailUtilDAO.getConfigEMailFromDefaultSmtpInstance();
                if (smtpPadrao != null) {
                    cfg = smtpPadrao;
                } else {
                    // This can also be null, and that null is then returned to the caller.
                    cfg = configEmailUtilDAO.getConfigEMailFromParameter();
                }
            }

            return cfg;
        } catch (Exception e) {
            // Any DAO failure is wrapped in an IllegalStateException and passed to
            // SKError.registry at ERROR level with code CORE_E04307, and the cast result is
            // thrown.
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04307", new IllegalStateException(e));
        }
    }

    /**
     * Replaces the DAO for every later lookup in the class, which is how the tests inject mocks.
     */
    protected static void setConfigEmailUtilDAO(ConfigEmailUtilDAO configEmailUtilDAO) {
        ConfigEmailUtil.configEmailUtilDAO = configEmailUtilDAO;
    }

    public static class ConfigEMail {
        private final String remetente;
        private final String senhaEMail;
        private final String servSMTP;
        private final String typeConnection;
        private final String usuEMail;
        private final String ignoraCertificado;

        /**
         * The argument order is server, user, password, connection type, sender and certificate
         * flag; all of them are Strings, so swapped arguments still compile.
         */
        public ConfigEMail(String servSMTP, String usuEMail, String senhaEMail, String typeConnection, String remetente, String ignoraCertificado) {
            this.servSMTP = servSMTP;
            this.usuEMail = usuEMail;
            this.senhaEMail = senhaEMail;
            this.typeConnection = typeConnection;
            this.remetente = remetente;
            this.ignoraCertificado = ignoraCertificado;
        }

        public String getRemetente() {
            return this.remetente;
        }

        public String getSenhaEMail() {
            return this.senhaEMail;
        }

        public String getServSMTP() {
            return this.servSMTP;
        }

        public String getTypeConnection() {
            return this.typeConnection;
        }

        public String getUsuEMail() {
            return this.usuEMail;
        }

        public String getIgnoraCertificado() {
            return this.ignoraCertificado;
        }
    }
}
