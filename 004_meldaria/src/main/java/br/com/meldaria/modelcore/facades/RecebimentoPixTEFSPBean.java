/*
 * Thin session-bean layer over RecebimentoPixTEFHelper. Each business method opens a Jape session,
 * packs the ServiceContext and the DWF entity facade into a fresh RecebimentoPixTEFParams, and
 * calls the same-named method on a new helper, closing the session in finally. Only
 * gerarNumeroIdentificacao passes no request body; the other three pass ctx's JSON body
 * explicitly. No state survives between calls, and failures are rewrapped by
 * MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.RecebimentoPixTEFHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Implements SessionBean directly rather than extending BaseSPBean, so the lifecycle methods at
 * the end must be provided here.
 */
public class RecebimentoPixTEFSPBean implements SessionBean {
    private static final long serialVersionUID = 1L;

    public void gerarNumeroIdentificacao(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        
        try {
            // The session spans the whole helper call; if open throws, hnd stays null when finally
            // runs.
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            RecebimentoPixTEFHelper.RecebimentoPixTEFParams params = new RecebimentoPixTEFHelper.RecebimentoPixTEFParams();
            params.ctx       = ctx;
            params.dwfFacade = dwfEntityFacade;
            
            RecebimentoPixTEFHelper helper = new RecebimentoPixTEFHelper(params);
            // The helper gets no request body here; any input it needs must come from params.ctx.
            helper.gerarNumeroIdentificacao();
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void registrarRecebimento(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        
        try {
            hnd = JapeSession.open();

            // The body is read once and passed explicitly, while ctx itself also travels to the
            // helper inside params.
            JsonObject requestBody = ctx.getJsonRequestBody();
            
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            RecebimentoPixTEFHelper.RecebimentoPixTEFParams params = new RecebimentoPixTEFHelper.RecebimentoPixTEFParams();
            params.ctx       = ctx;
            params.dwfFacade = dwfEntityFacade;
            
            RecebimentoPixTEFHelper helper = new RecebimentoPixTEFHelper(params);
            helper.registrarRecebimento(requestBody);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void prepararEstorno(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        
        try {
            hnd = JapeSession.open();

            JsonObject requestBody = ctx.getJsonRequestBody();
            
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            RecebimentoPixTEFHelper.RecebimentoPixTEFParams params = new RecebimentoPixTEFHelper.RecebimentoPixTEFParams();
            params.ctx       = ctx;
            params.dwfFacade = dwfEntityFacade;
            
            RecebimentoPixTEFHelper helper = new RecebimentoPixTEFHelper(params);
            // Same sequence as registrarRecebimento; only the helper method differs.
            helper.prepararEstorno(requestBody);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void registrarEstorno(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        
        try {
            hnd = JapeSession.open();

            JsonObject requestBody = ctx.getJsonRequestBody();
            
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            RecebimentoPixTEFHelper.RecebimentoPixTEFParams params = new RecebimentoPixTEFHelper.RecebimentoPixTEFParams();
            params.ctx       = ctx;
            params.dwfFacade = dwfEntityFacade;
            
            RecebimentoPixTEFHelper helper = new RecebimentoPixTEFHelper(params);
            // Same sequence again, ending in the helper's registrarEstorno.
            helper.registrarEstorno(requestBody);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * The callbacks are empty because the bean holds no resources between calls; the
     * SessionContext passed to setSessionContext is discarded.
     */
    @Override
    public void ejbActivate() throws EJBException, RemoteException {}

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {}

    @Override
    public void ejbRemove() throws EJBException, RemoteException {}

    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {}
}
