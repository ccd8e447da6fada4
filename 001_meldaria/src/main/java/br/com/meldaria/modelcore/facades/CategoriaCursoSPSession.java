/*
 * Session bean over CategoriaCursoSPBean that adds no behavior of its own. The activation,
 * passivation, context and removal callbacks pass straight to the superclass, while
 * unsetSessionContext and ejbCreate are empty.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session Bean implementation class CategoriaCursoSPSession
 */
public class CategoriaCursoSPSession extends CategoriaCursoSPBean implements SessionBean {
	/**
	 * Default constructor.
	 */
	public CategoriaCursoSPSession() {
	}

	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext context)
			throws EJBException, RemoteException {
		// Passing the context up is how the superclass receives it, since this class keeps no
		// copy.
		super.setSessionContext(context);
	}

	public void unsetSessionContext() {
	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	public void ejbCreate() throws CreateException {
	}
}
