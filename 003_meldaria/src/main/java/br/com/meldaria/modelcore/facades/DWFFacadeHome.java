/*
 * EJB home for DWFFacade with its environment and global lookup names. Its create takes an
 * AuthenticationInfo for the caller, just as the DWFCRUDFacade home does.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DWFFacadeHome extends EJBHome{
	
    public static final String COMP_NAME = "java:comp/env/ejb/DWFFacade";
    public static final String JNDI_NAME = "mge/modelcore/ejb/session/DWFFacade";

	public DWFFacade create(AuthenticationInfo theCaller) throws CreateException,RemoteException;
	
}
