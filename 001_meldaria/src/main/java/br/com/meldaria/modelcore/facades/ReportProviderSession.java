/*
 * Concrete session bean class for ReportProviderBean that supplies empty lifecycle callbacks and
 * passes the container context to the parent, so failed saves can be rolled back.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ReportProviderSession extends ReportProviderBean implements SessionBean {

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {}

	public void ejbRemove() {
	}
}
