/*
 * Session-bean subclass of DWFCRUDFacadeBean that forwards setSessionContext and ejbRemove to the
 * parent, while ejbActivate and ejbPassivate are empty overrides that replace the parent's
 * versions rather than calling them.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class DWFCRUDFacadeSession extends DWFCRUDFacadeBean implements SessionBean {

    public DWFCRUDFacadeSession() {
        super();
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }

    public void unsetSessionContext() {
    }

    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

}
