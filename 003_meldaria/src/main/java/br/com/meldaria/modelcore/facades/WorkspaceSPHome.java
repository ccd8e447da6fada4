/*
 * Remote home for WorkspaceSP, found by JNDI_NAME or COMP_NAME; create yields the remote stub
 * through which the workspace operations are called.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface WorkspaceSPHome extends EJBHome {
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/WorkspaceSP";
	public static final String COMP_NAME = "java:comp/env/ejb/WorkspaceSP";

	public abstract WorkspaceSP create() throws CreateException, RemoteException;
}
