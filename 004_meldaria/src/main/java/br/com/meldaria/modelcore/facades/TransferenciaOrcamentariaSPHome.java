/*
 * Declares the EJB home interface whose create() returns a TransferenciaOrcamentariaSP, plus the
 * environment and global JNDI names it is looked up under.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TransferenciaOrcamentariaSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/TransferenciaOrcamentariaSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/TransferenciaOrcamentariaSP";

	public TransferenciaOrcamentariaSP create() throws CreateException, RemoteException;
}
