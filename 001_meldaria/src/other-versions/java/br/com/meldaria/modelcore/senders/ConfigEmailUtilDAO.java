/*
 * Reads SMTP settings either from the ServidorSMTP entity through a JapeWrapper or from a single
 * semicolon-separated system parameter, and turns both into ConfigEMail values. Two overloads of
 * buildConfigEmail do the conversion: the String one splits the parameter text by position, and
 * the DynamicVO one reads named columns. When findByPK or findOne gives null, the VO builder
 * returns null, which lets ConfigEmailUtil move on to its next source. It also exposes the raw
 * default row, a lookup by sender and prepareToUpdate for callers that edit server rows.
 */
package br.com.meldaria.modelcore.senders;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.senders.ConfigEmailUtil.ConfigEMail;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class ConfigEmailUtilDAO {
    private final JapeWrapper ServidorSmtpDAO;

    public ConfigEmailUtilDAO() {
        this(new JapeFactory());
    }

    public ConfigEmailUtilDAO(JapeFactory japeFactory) {
        this.ServidorSmtpDAO = JapeFactory.dao("ServidorSMTP");
    }

    public ConfigEMail getConfigEMailFromParameter() throws Exception {
        // The parameter value is cast to String, and an empty value makes the builder return null.
        String smtp = (String)MGECoreParameter.getParameter("br.com.meldaria.mge.configuracaoservidorsmtp");
        return this.buildConfigEmail(smtp);
    }

    // Format: servidor;tipo;remetente;usuario;senha[;ignoraCertificado]
    private ConfigEMail buildConfigEmail(String smtpProp) {
        if (smtpProp.isEmpty()) {
            return null;
        } else {
            // Fields are taken by position; for example, "mail:25;TLS;a@b;user;pw" gives server
            // mail:25, type TLS, sender a@b, user user, password pw and the flag "false".
            String[] smtpConfig = smtpProp.split(";");
            String ignoraCertificado = null;
            String servSMTP = smtpConfig[0];
            String typeConnection = smtpConfig[1];
            String remetente = smtpConfig[2];
            String userEMail = smtpConfig[3];
            String passwordEMail = smtpConfig[4];
            // The sixth field is optional: if it is absent or blank according to getEmptyAsNull
            // the flag becomes "false", otherwise its text is kept unchanged.
            if (smtpConfig.length > 5 && StringUtils.getEmptyAsNull(smtpConfig[5]) != null) {
                ignoraCertificado = smtpConfig[5];
            } else {
                ignoraCertificado = "false";
            }

            return new ConfigEMail(servSMTP, userEMail, passwordEMail, typeConnection, remetente, ignoraCertificado);
        }
    }

    public ConfigEMail getConfigEMailFromSmtpInstance(BigDecimal codSmtp) throws Exception {
        DynamicVO vo = this.ServidorSmtpDAO.findByPK(new Object[]{codSmtp});
        return this.buildConfigEmail(vo);
    }

    public ConfigEMail getConfigEMailFromDefaultSmtpInstance() throws Exception {
        DynamicVO vo = this.getDefaultSmtpAsVo();
        return this.buildConfigEmail(vo);
    }

    public DynamicVO getDefaultSmtpAsVo() throws Exception {
        // The default server is the row whose PADRAO column equals 'S'.
        return this.ServidorSmtpDAO.findOne("PADRAO = 'S'");
    }

    public DynamicVO getServidorSmtpByRemetente(String remetente) throws Exception {
        // The sender is passed as a bound parameter rather than concatenated into the filter.
        return this.ServidorSmtpDAO.findOne("REMETENTE = ?", new Object[]{remetente});
    }

    public FluidUpdateVO prepareToUpdate(DynamicVO vo) throws Exception {
        return this.ServidorSmtpDAO.prepareToUpdate(vo);
    }

    protected ConfigEMail buildConfigEmail(DynamicVO servidorSMTP) {
        if (servidorSMTP == null) {
            return null;
        } else {
            // Host and port are joined as host:port; for example, SERVIDOR "mail" with PORTA 25
            // gives "mail:25".
            String servSMTP = servidorSMTP.asString("SERVIDOR") + ":" + servidorSMTP.asBigDecimal("PORTA").toString();
            String remetente = servidorSMTP.asString("REMETENTE");
            String typeConnection = servidorSMTP.asString("TIPO");
            String senhaEMail = servidorSMTP.asString("SENHA");
            String usuEMail = servidorSMTP.asString("USUARIO");
            // The boolean column is turned into "true" or "false", which matches the text form
            // used by the parameter path.
            String ignoraCertificado = Boolean.toString(servidorSMTP.asBoolean("IGNORACERTIFICADO"));
            return new ConfigEMail(servSMTP, usuEMail, senhaEMail, typeConnection, remetente, ignoraCertificado);
        }
    }
}
