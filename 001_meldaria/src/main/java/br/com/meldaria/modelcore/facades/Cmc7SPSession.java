/*
 * Session bean class the container instantiates. It adds empty ejbCreate and unsetSessionContext
 * methods and forwards each lifecycle callback to Cmc7SPBean, so setSessionContext still stores
 * the context that salvaContaClinte needs for rollback.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class Cmc7SPSession extends Cmc7SPBean implements SessionBean {
	public Cmc7SPSession() {
	}
	
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}
	
	public void ejbCreate() throws CreateException {
	}
	
	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}
	
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException,
	RemoteException {
		super.setSessionContext(ctx);
	}
	
	public void unsetSessionContext() {
	}
	
	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}
}
