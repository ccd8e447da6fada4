/*
 * Resolves SMTP settings by falling back in order: a chosen ServidorSMTP record, then the record
 * flagged as default, then a semicolon-separated system parameter. All lookups go through one
 * static DAO shared by every caller, which setConfigEmailUtilDAO can swap. Results are immutable
 * ConfigEMail holders.
 */
package br.com.meldaria.modelcore.senders;

import java.math.BigDecimal;

public class ConfigEmailUtil {

  private static ConfigEmailUtilDAO configEmailUtilDAO = new ConfigEmailUtilDAO();

  public static ConfigEMail getConfigEMail() {
    return getConfigEMail(null);
  }

  /**
   * A null codSmtp, or one with no matching record, falls through to the default record; any
   * exception, including a malformed parameter string, is rethrown wrapped in
   * IllegalStateException, so callers see no checked exception.
   */
  public static ConfigEMail getConfigEMail(BigDecimal codSmtp) {
    ConfigEMail cfg = null;

    try {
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

      return cfg;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }

  }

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
     * Argument order differs from field order: server, user, password, connection type, sender,
     * certificate flag.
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

  }

}
