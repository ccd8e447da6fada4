/*
 * Returns the list of smart cards as JSON. Inside an open Jape session it takes the cards from
 * SmartCardsHelper.getCards(), wraps them as a "cards" array in a JsonObject, and sets that as the
 * JSON response. Failures go through MGEModelException.throwMe, and the finally block closes the
 * session.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.evo.smartcard.CardGadget;
import br.com.meldaria.modelcore.evo.smartcard.SmartCardsHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

import javax.ejb.SessionBean;

public class SmartCardsSPBean extends BaseSPBean implements SessionBean {

    public void getCards(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        
        try {
            hnd = JapeSession.open();

            List<CardGadget> cardList = SmartCardsHelper.getCards();
            
            JsonObject jsonResult = new JsonObject();
            // toJsonTree keeps the result a JSON element, so the list nests under "cards" as an
            // array rather than as an escaped string.
            jsonResult.add("cards", new Gson().toJsonTree(cardList));
            ctx.setJsonResponse(jsonResult);
            
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {            
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);   
        }
    }
}
