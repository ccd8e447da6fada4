/*
 * Container-facing subclass of FormatadorCubosRelatoriosSPBean that forwards activation,
 * passivation, removal and setSessionContext to the bean. The forwarded setSessionContext fills
 * the context field that the bean's rollback calls use, while ejbCreate and unsetSessionContext do
 * nothing.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class FormatadorCubosRelatoriosSPSession extends FormatadorCubosRelatoriosSPBean implements SessionBean {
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
