/*
 * EJB home for DBImageFacade, giving its java:comp/env and global JNDI names and a no-argument
 * create that returns the remote facade.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DBImageFacadeHome extends EJBHome{
	
	public static final String COMP_NAME = "java:comp/env/ejb/DBImageFacade";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/DBImageFacade";
	
	public DBImageFacade create() throws CreateException, RemoteException;
	
}
