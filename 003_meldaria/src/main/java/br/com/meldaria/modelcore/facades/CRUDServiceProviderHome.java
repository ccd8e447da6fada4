/*
 * Remote EJB home for CRUDServiceProvider; a client resolves JNDI_NAME or COMP_NAME and calls
 * create() to obtain the remote proxy.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CRUDServiceProviderHome extends EJBHome {

	public static final String JNDI_NAME = "mge/modelcore/ejb/session/CRUDServiceProvider";
	public static final String COMP_NAME = "java:comp/env/ejb/CRUDServiceProvider";
	
	public CRUDServiceProvider create() throws CreateException, RemoteException;

}
