/*
 * Exposes two service calls for smart cards. getCards serialises the helper's card list to JSON.
 * authorizeResourceId grants the logged-in user access to a card and to every sub-resource of it
 * that the user does not already have access to. Both calls open a JapeSession around the helper
 * calls and close it in finally. Exceptions are rethrown through MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.evo.smartcard.CardGadget;
import br.com.meldaria.modelcore.evo.smartcard.SmartCardsHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.FinderException;
import javax.ejb.SessionBean;

import org.jdom.Element;

public class SmartCardsSPBean extends BaseSPBean implements SessionBean {
    private static final long serialVersionUID = 9076658066849358304L;

    /**
     * The JSON reply has the single key "cards", holding the Gson tree of the helper's list. An
     * empty list gives "cards": [].
     */
    public void getCards(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            List<CardGadget> cardList = SmartCardsHelper.getCards();

            JsonObject jsonResult = new JsonObject();
            jsonResult.add("cards", new Gson().toJsonTree(cardList));
            ctx.setJsonResponse(jsonResult);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * The resourceId comes from the required "param" child of the request body. The method returns
     * silently, with no response set, when the user ID is zero or negative or when the helper does
     * not recognise the id as a card.
     */
    public void authorizeResourceId(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

        String resourceId = XMLUtils.getAttributeAsString(param, "resourceId");

        BigDecimal codUsu = BigDecimal.valueOf(AuthenticationInfo.getCurrent().getUserID().intValue());

        // These checks come before any session is opened, so the early return leaves nothing to
        // close.
        if ((codUsu.compareTo(BigDecimal.ZERO) <= 0) || (!SmartCardsHelper.isCard(resourceId))) {
            return;
        }
        hnd = JapeSession.open();
        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        jdbc.openSession();

        try {
            SmartCardsHelper.createAccessAuthorization(resourceId, codUsu);

            List<String> subResourceIds = new ArrayList<String>();
            subResourceIds = SmartCardsHelper.getSubResourceIds(resourceId);
            if (!subResourceIds.isEmpty()) {
                // Existing access is fetched once for all sub-resources. Only the missing ones are
                // then authorised: for subs [A, B, C] with access [B], A and C get new
                // authorisations.
                List<String> resourceIdsWithAccess = SmartCardsHelper.getResourceIdsWithAccess(subResourceIds, codUsu, jdbc);

                for (String subResourceId : subResourceIds) {
                    if (!resourceIdsWithAccess.contains(subResourceId)) {
                        SmartCardsHelper.createAccessAuthorization(subResourceId, codUsu);
                    }
                }
            }
        } catch (FinderException e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
}
