/*
 * Session-bean subclass of DWFFilterFacadeBean with no constructor of its own; only
 * setSessionContext reaches the parent, and the other lifecycle methods are empty overrides.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class DWFFilterFacadeSession extends DWFFilterFacadeBean implements SessionBean
{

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
