/*
 * Session class that the container instantiates on top of RegistrosNaoIdentifcadosSPBean. It adds
 * ejbCreate and unsetSessionContext, both empty, and forwards activate, passivate,
 * setSessionContext and remove to the inherited implementations.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class RegistrosNaoIdentifcadosSPSession extends RegistrosNaoIdentifcadosSPBean implements SessionBean {

	/* (non-Javadoc)
	 * @see javax.ejb.SessionBean#ejbActivate()
	 */
	public void ejbActivate() throws EJBException, RemoteException {
		// Delegates to the inherited lifecycle handling, so this class adds no behaviour of its
		// own here.
		super.ejbActivate();
	}

	/* (non-Javadoc)
	 * @see javax.ejb.SessionBean#ejbPassivate()
	 */
	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	/* (non-Javadoc)
	 * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		// Passes the container's context up to the inherited implementation unchanged.
		super.setSessionContext(ctx);
	}

	/* (non-Javadoc)
	 * @see javax.ejb.SessionBean#unsetSessionContext()
	 */
	public void unsetSessionContext() {
	}

	/* (non-Javadoc)
	 * @see javax.ejb.SessionBean#ejbRemove()
	 */
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	/**
	 * The container calls this when a client invokes create on the home interface. Nothing needs
	 * to be set up here.
	 */
	public void ejbCreate() throws CreateException {
	}
}
