/*
 * EJB home interface giving the replay bean's component and JNDI lookup names and its create
 * method.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ReplaySPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ReplaySP";

	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ReplaySP";

	public ReplaySP create() throws CreateException, RemoteException;

}
