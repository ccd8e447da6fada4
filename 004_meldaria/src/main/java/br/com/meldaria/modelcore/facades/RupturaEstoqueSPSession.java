/*
 * A container-facing session class that inherits its business methods from its superclass and
 * passes the activate, passivate, context and remove callbacks to it unchanged.
 * unsetSessionContext and ejbCreate do nothing, so creation needs no setup beyond what the
 * container and superclass provide.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class RupturaEstoqueSPSession extends RupturaEstoqueSPBean implements
		SessionBean {

	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx)
			throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {

	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	public void ejbCreate() throws CreateException {

	}
}
