/*
 * Validates and normalizes partner contact records as they are saved, and stops the delete of a
 * contact that other records still point to. Inserts and updates lower-case and trim EMAIL and
 * reject a non-empty value that ValidadorEmail refuses. Updates also clear LATITUDE and LONGITUDE
 * when an address column changes, and check a permission before CODUSU may change. Both paths then
 * load the contact's Parceiro by CODPARC. When optional 30676 is active and the partner has
 * INTEGRAECONECT, inserts refuse cargo DEPENDENTE and updates require SENHAACESSO. After a delete,
 * matching Verbas or Relacionamento rows make the listener throw.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;

import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorEmail;

import java.util.Collection;
import java.util.Iterator;

public class ContatoListener extends PersistenceEventAdapter {
    /**
     * Resource whose authorization record decides whether the current user may change CODUSU.
     */
    public static final String PARCEIRO_RESOURCEID = "br.com.meldaria.core.cad.parceiros";
    private static final String BR_COM_MELDARIA_MGECOM_PARCEIRO_ALTERA = "br.com.meldaria.mgecom.parceiro.altera";

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        DynamicVO vo = (DynamicVO) event.getVo();
        // Null becomes empty before lower-casing, so a missing EMAIL is stored as the empty string
        // and skips validation; for example " ABC " is stored as "abc".
        String email = StringUtils.getNullAsEmpty(vo.asString("EMAIL")).toLowerCase().trim();

        if (!"".equals(email) && !ValidadorEmail.isValid(email))
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05251", new PersistenceException("Informe um E-Mail válido."));

        vo.setProperty("EMAIL", email);
        // Only the insert path runs the DEPENDENTE rule; the update path runs the password rule
        // instead.
        validarIntegracaoEConectDependente(vo);
    }


    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        ModifingFields modifingField = event.getModifingFields();
        DynamicVO vo = (DynamicVO) event.getVo();
        if (modifingField.isModifing("EMAIL")) {
            // Only a changed EMAIL is normalized, and its new value is read from the modified
            // fields rather than the VO.
            String email = StringUtils.getNullAsEmpty((String) modifingField.getNewValue("EMAIL")).toLowerCase().trim();
            if (!"".equals(email) && !ValidadorEmail.isValid(email))
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05252", new PersistenceException("Informe um E-Mail válido."));

            vo.setProperty("EMAIL", email);
            // Reevaluation is flagged because the VO was altered inside the listener.
            modifingField.setReavaliate(true);
        }
        // A change to any of the five listed columns nulls the coordinates, so coordinates
        // computed for the previous address are not kept.
        if (modifingField.isModifingAny("CODEND,NUMEND,CODBAI,CODCID,CEP")) {
            vo.setProperty("LATITUDE", null);
            vo.setProperty("LONGITUDE", null);
            modifingField.setReavaliate(true);
        }

        if (modifingField.isModifing("CODUSU")) {
            AuthenticationInfo authInfo = (AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo");
            // The logged user's ID selects the authorization for the partner resource; without
            // MANUSUB2B the update fails with CORE_E05253.
            MGEAuthorizationManager.MGEResourceAuthorization authorization = MGEAuthorizationManager.getMGEResourceAuthorization(PARCEIRO_RESOURCEID, authInfo.getUserID());
            if (!authorization.hasAuthorization("MANUSUB2B")) {
                throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E05253", new BusinessException(I18nServerSideBundle.getString("msgNaoAcessoAlterarUsuB2B", ContatoListener.class)));
            }
        }
        validarIntegracaoEConect(vo);
    }

    private void validarIntegracaoEConect(DynamicVO contatoVO) throws Exception {
        // The parent partner is loaded on every update. An empty SENHAACESSO fails only when
        // optional 30676 is active and the partner has INTEGRAECONECT set.
        DynamicVO parceiroVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{contatoVO.asBigDecimal("CODPARC")});
        if (SASUtil.temOpcional("30676") && parceiroVO.asBoolean("INTEGRAECONECT") && StringUtils.isEmpty(contatoVO.asString("SENHAACESSO"))) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05255", new IllegalArgumentException(I18nServerSideBundle.getString("msgSenhaAcessoEConectReq", ContatoListener.class)));
        }
    }


    private void validarIntegracaoEConectDependente(DynamicVO contatoVO) throws Exception {
        // Same partner lookup as the update check, but here the DEPENDENTE cargo is refused
        // outright, because a contact being inserted has no password defined yet.
        DynamicVO parceiroVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{contatoVO.asBigDecimal("CODPARC")});

        if (SASUtil.temOpcional("30676") && parceiroVO.asBoolean("INTEGRAECONECT") && "DEPENDENTE".equals(contatoVO.asString("CARGO"))) {
            throw new IllegalArgumentException("O parceiro possui integração ECONECT, o contato só pode estar como 'DEPENDENTE' caso a senha do contato já esteja definida. Após criar o contato, cadastre a senha e então marque o cargo como 'Dependente'.");
        }
    }


    @Override
    public void afterDelete(PersistenceEvent event) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO vo = (DynamicVO) event.getVo();
        // The deleted contact's CODCONTATO is matched against the CODCONT column of Verbas,
        // together with CODPARC.
        Collection collVerbas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Verbas", "CODPARC = ? AND CODCONT = ?", new Object[]{vo.asBigDecimal("CODPARC"), vo.asBigDecimal("CODCONTATO")}));
        String nuVerba;
        // Any linked Verbas row blocks the delete, and the NUVERBA values of those rows are listed
        // in the message.
        if (collVerbas != null && collVerbas.size() > 0) {
            nuVerba = "";
            Iterator ite = collVerbas.iterator();

            while (ite.hasNext()) {
                PersistentLocalEntity verbasEntity = (PersistentLocalEntity) ite.next();
                EntityVO verbasVO = verbasEntity.getValueObject();
                nuVerba = nuVerba + ((DynamicVO) verbasVO).getProperty("NUVERBA") + ",";
            }

            nuVerba.substring(1, nuVerba.length() - 1);
            throw new IllegalArgumentException("O Contato não pode ser excluido pois esta vinculado a verba [" + nuVerba + "].");
        } else {
            // Relacionamento is checked only when no Verbas row exists, and any match there also
            // blocks the delete.
            Collection coll = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Relacionamento", "CODPARC = ? AND CODCONTATO = ?", new Object[]{vo.asBigDecimal("CODPARC"), vo.asBigDecimal("CODCONTATO")}));
            // The session flag is set before the check, so it stays set even when the exception
            // below is thrown.
            JapeSession.putProperty("br.com.meldaria.mgecom.parceiro.altera", true);
            nuVerba = "";
            if (coll != null && coll.size() > 0) {
                Iterator ite = coll.iterator();

                while (ite.hasNext()) {
                    PersistentLocalEntity localEntity = (PersistentLocalEntity) ite.next();
                    EntityVO entityVO = localEntity.getValueObject();
                    // Each matching row's CODCONTATO is appended to the message, each followed by
                    // a comma.
                    nuVerba = nuVerba + ((DynamicVO) entityVO).getProperty("CODCONTATO") + ",";
                }

                throw new IllegalArgumentException("O Contato não pode ser excluido pois esta vinculado a um telemarketing [" + nuVerba + "].");
            }
        }
    }
}
