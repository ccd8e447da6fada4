/*
 * Container-facing session class for the custom search filters; all behaviour comes from
 * PersonalizedFilterBean. It forwards activation, passivation, session-context and removal
 * callbacks to the superclass and adds an empty unsetSessionContext.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Serviço para filtro de pesquisas customizadas para entidades
 * 
 *
 */
public class PersonalizedFilterSession extends PersonalizedFilterBean implements SessionBean {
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
}
