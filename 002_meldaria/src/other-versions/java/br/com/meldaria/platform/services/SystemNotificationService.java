/*
 * Creates one system notification record addressed to a user or a group. Callers set titulo,
 * descricao, the recipient codes, codUsuRemetente and optionally resolverLinkTelas. execute then
 * inserts an AvisoSistema entity built from those fields with a fixed identifier, a fixed type and
 * low importance. execute returns null in every path.
 */
package br.com.meldaria.platform.services;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.facades.avisossistema.IAvisoSistema;
import br.com.meldaria.modelcore.util.AutoLinkProcessor;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class SystemNotificationService extends AbstractPlatformService {
    private String title;
    private String description;
    private BigDecimal userCodRecipient;
    private BigDecimal groupCodRecipient;
    private BigDecimal userCodSender;
    /**
     * Defaults to false, so descriptions are stored as given unless link resolution is requested.
     */
    private Boolean resolverLinkTelas = false;
    private static final String ENTITY_NAME = "AvisoSistema";
    private static final String IDENTIFIER = "API";
    private static final String TYPE = "P";


    @Override
    public void set(String name, Object value) {
        try {
            if (name.equalsIgnoreCase("titulo")) {
                // A null titulo or descricao fails on toString and, like any error in set, is
                // rethrown as IllegalStateException under CORE_E05510.
                this.title = value.toString();
            } else if (name.equalsIgnoreCase("resolverLinkTelas")) {
                // The value is cast, so only a Boolean is accepted; a String such as "true" fails
                // the cast.
                this.resolverLinkTelas = value == null ? false : (Boolean) value;
            } else if (name.equalsIgnoreCase("descricao")) {
                this.description = value.toString();
            } else if (name.equalsIgnoreCase("codUsu")) {
                this.userCodRecipient = value == null ? null : new BigDecimal(value.toString());
            } else if (name.equalsIgnoreCase("codGrupo")) {
                this.groupCodRecipient = value == null ? null : new BigDecimal(value.toString());
            } else if (name.equalsIgnoreCase("codUsuRemetente")) {
                this.userCodSender = value == null ? null : new BigDecimal(value.toString());
            } else {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05511", new IllegalArgumentException("Argumento não suportado por este serviço: " + name));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05510", new IllegalStateException(e));
        }
    }

    @Override
    public Object execute() throws Exception {
        return this.addNotification();
    }

    private Object addNotification() {
        JdbcWrapper jdbc = null;
        try {

            // At least one recipient code must be present, and the check runs before any session
            // is opened.
            if (userCodRecipient == null && groupCodRecipient == null) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05512", new IllegalArgumentException("Argumento Cód. usuário ou Cód. grupo deve ser informado!"));
            }

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            // The session opened here is closed in finally whether or not the insert succeeds.
            jdbc.openSession();

            if (resolverLinkTelas) {
                // This overwrites the description field itself, so a second execute on the same
                // instance processes the already linked text again.
                description = AutoLinkProcessor.generateLinks(description);
            }

            DynamicVO notificationVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("AvisoSistema");

            notificationVO.setProperty("TITULO", title);
            notificationVO.setProperty("DESCRICAO", description);
            notificationVO.setProperty("IDENTIFICADOR", "API");
            notificationVO.setProperty("IMPORTANCIA", IAvisoSistema.Importancia.BAIXA.getValue());
            notificationVO.setProperty("CODUSU", userCodRecipient);
            // A user recipient wins: with codUsu 5 and codGrupo 3, CODUSU is 5 and CODGRUPO is
            // null; the group is stored only when no user is given.
            notificationVO.setProperty("CODGRUPO", (userCodRecipient != null ? null : groupCodRecipient ));
            notificationVO.setProperty("TIPO", "P");
            // Creation time is stored as epoch milliseconds from the system clock.
            notificationVO.setProperty("DHCRIACAO", System.currentTimeMillis());
            notificationVO.setProperty("CODUSUREMETENTE", userCodSender);

            EntityFacadeFactory.getDWFFacade().createEntity("AvisoSistema", (EntityVO) notificationVO);

        } catch (Exception e) {
            // Errors here, including the missing-recipient error above, are only printed, so the
            // caller still receives null.
            e.printStackTrace();
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        return null;
    }
}
