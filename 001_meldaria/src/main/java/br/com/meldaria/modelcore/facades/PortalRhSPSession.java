/*
 * Makes PortalRhSPBean a container-managed SessionBean. Activation, passivation, removal and
 * setSessionContext go to the superclass, while unsetSessionContext and ejbCreate are empty.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class PortalRhSPSession extends PortalRhSPBean implements SessionBean {
	public PortalRhSPSession() {
	}
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}
	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}
	public void unsetSessionContext() {
	}
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}
/**
 * Called by the container after a client's create(); it adds no setup of its own.
 */
public void ejbCreate() throws CreateException {
	}
}
