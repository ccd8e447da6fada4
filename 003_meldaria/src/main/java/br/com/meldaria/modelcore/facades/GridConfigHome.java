/*
 * Remote home for GridConfig, resolved through COMP_NAME in the component environment or JNDI_NAME
 * globally; create() returns the remote stub.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GridConfigHome extends EJBHome {

	public static final String COMP_NAME = "java:comp/env/ejb/GridConfig";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/GridConfig";

	public GridConfig create() throws CreateException, RemoteException;
	
}
