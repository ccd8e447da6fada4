/*
 * Session class the container instantiates for the complement services, inheriting them from
 * ComplementoItensNotaSPBean and forwarding lifecycle callbacks to it. Of those inherited
 * callbacks only setSessionContext does anything: it stores the context that
 * saveComplementosItemNota needs for rollback. unsetSessionContext and ejbCreate are empty.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ComplementoItensNotaSPSession extends ComplementoItensNotaSPBean implements SessionBean {
    public ComplementoItensNotaSPSession() {
    }

    @Override
    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }

    public void unsetSessionContext() {
    }

    @Override
    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

    public void ejbCreate() throws CreateException {
    }
}
