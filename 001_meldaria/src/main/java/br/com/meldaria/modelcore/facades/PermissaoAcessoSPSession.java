/*
 * Container-facing session class for the access-permission service, with all business methods
 * inherited from PermissaoAcessoSPBean. Its lifecycle callbacks just delegate to the superclass,
 * and unsetSessionContext is a no-op. The empty ejbCreate is kept to pair with the home
 * interface's no-argument create().
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Service para consultar, salvar e efetuar o reset de permissões de acesso
 * 
 * 
 * 
 */
public class PermissaoAcessoSPSession extends PermissaoAcessoSPBean implements SessionBean {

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
