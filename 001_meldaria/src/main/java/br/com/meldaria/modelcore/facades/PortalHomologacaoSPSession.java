/*
 * Binds PortalHomologacaoSPBean to the container as a SessionBean, relaying activation,
 * passivation, removal and the session context to the bean.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class PortalHomologacaoSPSession extends PortalHomologacaoSPBean implements SessionBean {
	
	/**
	 * No explicit super() is needed here, because Java inserts the call to the bean's no-argument
	 * constructor.
	 */
	public PortalHomologacaoSPSession() {
	}

	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}
	
	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}
	
	public void setSessionContext(SessionContext context) throws EJBException, RemoteException {
		super.setSessionContext( context );
	}
	
	public void unsetSessionContext() {
	}
	
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}
	
	public void ejbCreate() throws CreateException {
	}
}
