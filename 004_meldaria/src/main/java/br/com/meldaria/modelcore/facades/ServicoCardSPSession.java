/*
 * A session class that takes its business methods from ServicoCardSPBean and passes the activate,
 * passivate, context and remove callbacks straight to it. unsetSessionContext and ejbCreate are
 * empty, so creating an instance does no setup of its own.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ServicoCardSPSession extends ServicoCardSPBean implements SessionBean {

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
	public void ejbCreate() throws CreateException {
		 
	}
}
