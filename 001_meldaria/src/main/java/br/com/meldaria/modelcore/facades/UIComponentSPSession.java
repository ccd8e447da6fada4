/*
 * Session-bean class for UIComponentSPBean. Each lifecycle callback calls the superclass version,
 * where only setSessionContext does work by storing the context. ejbCreate and unsetSessionContext
 * are empty, so both JSON service methods are inherited unchanged.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class UIComponentSPSession extends UIComponentSPBean implements SessionBean {

	public UIComponentSPSession() {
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
