/*
 * EJB home for DWFCRUDFacade. Unlike the no-argument homes here, its create requires the caller's
 * AuthenticationInfo, so a facade cannot be created without one.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DWFCRUDFacadeHome extends EJBHome{
	
    public static final String COMP_NAME = "java:comp/env/ejb/DWFCRUDFacade";
    public static final String JNDI_NAME = "mge/modelcore/ejb/session/DWFCRUDFacade";
	
	public DWFCRUDFacade create(AuthenticationInfo theCaller) throws CreateException,RemoteException;
	
}
