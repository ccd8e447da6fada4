/*
 * Session bean over MGEReportFacadeBean. Only setSessionContext forwards to the superclass; the
 * other lifecycle callbacks are empty and do not call super.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class MGEReportFacadeSession extends MGEReportFacadeBean implements SessionBean {
    public void ejbActivate() {

    }

    public void ejbPassivate() {
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }

    public void unsetSessionContext() {
    }

    public void ejbRemove() {
    }
}
