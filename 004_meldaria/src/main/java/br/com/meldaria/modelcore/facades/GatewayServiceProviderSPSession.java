/*
 * Concrete session bean class for the gateway service. ejbActivate, ejbPassivate,
 * setSessionContext and ejbRemove each delegate to the implementation inherited from the
 * superclass chain, while unsetSessionContext and ejbCreate do nothing.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class GatewayServiceProviderSPSession extends GatewayServiceProviderSPBean implements SessionBean {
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
    
    /**
     * Nothing to prepare on creation; the bean has no instance fields of its own to set.
     */
    public void ejbCreate() throws CreateException {
    }
}
