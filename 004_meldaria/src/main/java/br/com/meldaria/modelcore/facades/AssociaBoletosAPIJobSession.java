/*
 * Container subclass of AssociaBoletosAPIJobBean whose lifecycle callbacks forward to the bean;
 * unsetSessionContext and ejbCreate are empty.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AssociaBoletosAPIJobSession extends AssociaBoletosAPIJobBean implements SessionBean {

    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }

    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    /**
     * Passes the context up so that the bean's private ctx field is set.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }

    public void unsetSessionContext() {
    }

    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

    /**
     * Empty no-argument create, matching AssociaBoletosAPIJobLocalHome.create.
     */
    public void ejbCreate() throws CreateException {
    }
}
