/*
 * Scheduled session bean whose onSchedule runs ApiBancosHelper.associaBoletos inside a
 * low-priority Jape session that cannot time out. Errors are printed rather than rethrown, so the
 * scheduler never sees a failure. Both sessions are closed in finally.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.helper.ApiBancosHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AssociaBoletosAPIJobBean  extends BaseSPBean implements SessionBean {

    @SuppressWarnings("unused")
    private SessionContext ctx;

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * When associaBoletos returns normally, the call then blocks for 60 seconds before finally
     * closes the sessions, so such a run lasts at least a minute; an exception skips the wait.
     */
    public void onSchedule() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
            hnd.setCanTimeout(false);
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();

            ApiBancosHelper.associaBoletos();

            Thread.sleep(60000);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The JDBC session closes before the Jape session here, the reverse of the order in
            // ApiBancoSPBean.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.ctx = ctx;
    }
}
