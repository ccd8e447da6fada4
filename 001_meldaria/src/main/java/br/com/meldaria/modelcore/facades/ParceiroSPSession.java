/*
 * Container-facing session class for the partner services; every business operation is inherited
 * from ParceiroSPBean. The lifecycle callbacks only delegate to the superclass, and
 * unsetSessionContext does nothing. The empty ejbCreate pairs with the no-argument create() on the
 * matching home interface.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Serviços de Parceiros
 * 
 * 
 * 
 */
public class ParceiroSPSession extends ParceiroSPBean implements SessionBean {

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	@Override
	public void setSessionContext(SessionContext arg0) throws EJBException, RemoteException {
		super.setSessionContext(arg0);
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
