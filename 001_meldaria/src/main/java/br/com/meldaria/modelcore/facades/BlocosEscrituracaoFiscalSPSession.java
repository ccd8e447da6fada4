/*
 * Container-facing subclass of BlocosEscrituracaoFiscalSPBean. It forwards each lifecycle callback
 * to the superclass and adds ejbCreate and unsetSessionContext as empty methods. copiarBloco is
 * inherited unchanged.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class BlocosEscrituracaoFiscalSPSession
extends BlocosEscrituracaoFiscalSPBean
implements SessionBean
{
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext(){}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}
	
	/**
	 * Creation needs no setup of its own; the context arrives through setSessionContext.
	 */
	public void ejbCreate() throws CreateException {	}

	
}
