/*
 * Container-facing session class over OptionsCardSPBean that forwards the activate, passivate,
 * context and remove callbacks to the superclass, while ejbCreate and unsetSessionContext do
 * nothing.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class OptionsCardSPSession extends OptionsCardSPBean implements SessionBean {

	public OptionsCardSPSession() {
	}

	public void ejbActivate() throws EJBException, java.rmi.RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, java.rmi.RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, java.rmi.RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	}

	/**
	 * Pairs with the no-argument create() on OptionsCardSPHome and performs no setup.
	 */
	public void ejbCreate() throws CreateException {
	}

	public void ejbRemove() throws EJBException, java.rmi.RemoteException {
		super.ejbRemove();
	}
}
