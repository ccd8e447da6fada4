/*
 * Reads SMTP settings either from ServidorSMTP entity records or from a system parameter string
 * and turns both into a ConfigEMail. Both builders return null for missing input. The record path
 * always gives the certificate flag as "true" or "false", while the parameter path defaults it to
 * "false".
 */
package br.com.meldaria.modelcore.senders;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class ConfigEmailUtilDAO {
  private final JapeWrapper ServidorSmtpDAO;

  public ConfigEmailUtilDAO() {
    this(new JapeFactory());
  }

  public ConfigEmailUtilDAO(JapeFactory japeFactory) {
    ServidorSmtpDAO = JapeFactory.dao("ServidorSMTP");
  }

  public ConfigEmailUtil.ConfigEMail getConfigEMailFromParameter() throws Exception {
    String smtp = (String) MGECoreParameter.getParameter("br.com.meldaria.mge.configuracaoservidorsmtp");

    return buildConfigEmail(smtp);
  }

  /**
   * Expects server;type;sender;user;password with an optional sixth certificate field.
   * String.split drops trailing empty fields, so "h:25;TLS;s;u;p;" has five parts and the flag
   * becomes "false"; fewer than five parts throws ArrayIndexOutOfBoundsException.
   */
  private ConfigEmailUtil.ConfigEMail buildConfigEmail(String smtpProp) {
    // An empty parameter means no configuration, so the caller ends with null.
    if (smtpProp.isEmpty()) {
      return null;
    }

    String[] smtpConfig = smtpProp.split(";");
    String ignoraCertificado = null;
    String servSMTP = smtpConfig[0];
    String typeConnection = smtpConfig[1];
    String remetente = smtpConfig[2];
    String userEMail = smtpConfig[3];
    String passwordEMail = smtpConfig[4];

    if (smtpConfig.length > 5 && StringUtils.getEmptyAsNull(smtpConfig[5]) != null) {
      ignoraCertificado = smtpConfig[5];
    } else {
      ignoraCertificado = "false";
    }

    return new ConfigEmailUtil.ConfigEMail(servSMTP, userEMail, passwordEMail, typeConnection, remetente, ignoraCertificado);
  }

  public ConfigEmailUtil.ConfigEMail getConfigEMailFromSmtpInstance(BigDecimal codSmtp) throws Exception {
    DynamicVO vo = ServidorSmtpDAO.findByPK(new Object[] { codSmtp });

    return buildConfigEmail(vo);
  }

  public ConfigEmailUtil.ConfigEMail getConfigEMailFromDefaultSmtpInstance() throws Exception {
    DynamicVO vo = getDefaultSmtpAsVo();

    return buildConfigEmail(vo);
  }

  public DynamicVO getDefaultSmtpAsVo() throws Exception {
    // Selects the record flagged PADRAO = 'S'; the builder turns a null result into a null config.
    DynamicVO vo = ServidorSmtpDAO.findOne("PADRAO = 'S'");

    return vo;
  }

  /**
   * Looks up a server record by its sender, which is bound as a parameter rather than placed in
   * the query text.
   */
  public DynamicVO getServidorSmtpByRemetente(String remetente) throws Exception {
    DynamicVO vo = ServidorSmtpDAO.findOne("REMETENTE = ?", new Object[] { remetente });

    return vo;
  }

  public FluidUpdateVO prepareToUpdate(DynamicVO vo) throws Exception {
    return ServidorSmtpDAO.prepareToUpdate(vo);
  }

  protected ConfigEmailUtil.ConfigEMail buildConfigEmail(DynamicVO servidorSMTP) {
    if (servidorSMTP == null) {
      return null;
    }
    // Joins host and port, e.g. SERVIDOR "mail" and PORTA 587 give "mail:587".
    String servSMTP = new StringBuilder(String.valueOf(servidorSMTP.asString("SERVIDOR"))).append(":").append(servidorSMTP.asBigDecimal("PORTA").toString())
        .toString();
    String remetente = servidorSMTP.asString("REMETENTE");
    String typeConnection = servidorSMTP.asString("TIPO");
    String senhaEMail = servidorSMTP.asString("SENHA");
    String usuEMail = servidorSMTP.asString("USUARIO");
    // Turns the entity flag into "true" or "false", the same text the parameter path uses for its
    // default.
    String ignoraCertificado = Boolean.toString(servidorSMTP.asBoolean("IGNORACERTIFICADO"));

    return new ConfigEmailUtil.ConfigEMail(servSMTP, usuEMail, senhaEMail, typeConnection, remetente, ignoraCertificado);
  }
}
