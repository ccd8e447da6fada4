/*
 * Session-bean subclass of DWFUtilsFacadeBean that forwards only setSessionContext to the parent;
 * ejbActivate, ejbPassivate and ejbRemove are empty overrides that do not call the parent.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class DWFUtilsFacadeSession extends DWFUtilsFacadeBean implements SessionBean {

    public DWFUtilsFacadeSession() {
        super();
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }

    public void setSessionContext(SessionContext context) throws EJBException, RemoteException {
        super.setSessionContext(context);
    }

    public void unsetSessionContext() {
    }

    public void ejbRemove() {
    }

}
