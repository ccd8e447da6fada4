/*
 * Session-bean subclass of DBImageFacadeBean whose lifecycle methods and setSessionContext forward
 * to the parent, so loadImage and the stored context come unchanged from DBImageFacadeBean.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class DBImageFacadeSession extends DBImageFacadeBean implements SessionBean {

	public DBImageFacadeSession() {
		super();
	}

	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		super.setSessionContext(ctx);
	}

	/**
	 * No-op; the parent declares no such method.
	 */
	public void unsetSessionContext() {
	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

}
