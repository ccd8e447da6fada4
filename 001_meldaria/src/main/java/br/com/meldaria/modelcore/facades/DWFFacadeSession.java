/*
 * Session-bean subclass of DWFFacadeBean that forwards only setSessionContext to the parent;
 * ejbActivate, ejbPassivate and ejbRemove are empty overrides that do not call the parent's
 * versions.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class DWFFacadeSession extends DWFFacadeBean implements SessionBean
{

	public DWFFacadeSession()
	{
		super();
	}

	public void ejbActivate()
	{
	}

	public void ejbPassivate()
	{
	}

	public void setSessionContext(SessionContext sessionContext)
			throws EJBException, RemoteException
	{
		super.setSessionContext(sessionContext);
	}

	public void unsetSessionContext()
	{
	}

	public void ejbRemove()
	{
	}

}
