/*
 * Remote EJB home whose create() returns a ContaBancariaSP reference, with component and global
 * lookup names.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ContaBancariaSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ContaBancariaSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ContaBancariaSP";
	
	public ContaBancariaSP create() throws CreateException, java.rmi.RemoteException;
}
