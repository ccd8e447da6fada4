/*
 * EJB home for the remote-access session bean: create() returns the remote object, and the
 * constants hold its component and global JNDI names.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AcessoRemotoSPHome extends EJBHome {

	public static final String COMP_NAME = "java:comp/env/ejb/AcessoRemotoSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/AcessoRemotoSP";
	
	public AcessoRemotoSP create() throws CreateException, RemoteException;
	
}
