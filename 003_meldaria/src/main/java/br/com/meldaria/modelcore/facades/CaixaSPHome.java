/*
 * Remote EJB 2.x home for CaixaSP: create() returns a remote CaixaSP reference and may fail with
 * CreateException or RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CaixaSPHome extends EJBHome {
	/**
	 * The java:comp/env prefix puts this name in the component's environment naming context,
	 * whereas JNDI_NAME is a global name.
	 */
	public static final String COMP_NAME = "java:comp/env/ejb/CaixaSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/CaixaSP";
	
	public CaixaSP create() throws CreateException, java.rmi.RemoteException;
}
