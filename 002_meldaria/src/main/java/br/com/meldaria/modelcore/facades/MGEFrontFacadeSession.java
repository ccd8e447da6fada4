/*
 * Concrete session bean that plugs MGEFrontFacadeBean into the EJB SessionBean lifecycle:
 * setSessionContext and ejbRemove hand off to the superclass, while activation, passivation and
 * unsetSessionContext do nothing.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class MGEFrontFacadeSession extends MGEFrontFacadeBean implements SessionBean{
	
    public MGEFrontFacadeSession(){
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
