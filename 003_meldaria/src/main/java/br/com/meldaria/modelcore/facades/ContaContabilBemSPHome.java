/*
 * EJB home for ContaContabilBemSP: COMP_NAME is its name in the java:comp/env component
 * environment, JNDI_NAME its global name, and create returns a remote reference.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ContaContabilBemSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ContaContabilBemSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ContaContabilBemSP";

	public ContaContabilBemSP create() throws CreateException, RemoteException;
}
