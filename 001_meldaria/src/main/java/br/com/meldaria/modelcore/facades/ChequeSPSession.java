/*
 * Session bean over ChequeSPBean. Activation, passivation and removal forward to the superclass's
 * empty callbacks, and setSessionContext forwards so ChequeSPBean keeps the context it needs for
 * rollback.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ChequeSPSession extends ChequeSPBean implements SessionBean {
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext context) throws EJBException, RemoteException {
		super.setSessionContext(context);
	}

	/**
	 * Empty, and ChequeSPBean has no counterpart to it.
	 */
	public void unsetSessionContext() {
	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	public void ejbCreate() throws CreateException {
	}
}
