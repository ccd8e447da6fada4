/*
 * Home interface that creates ParceiroSP remote objects; COMP_NAME and JNDI_NAME are its
 * environment and global lookup names.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ParceiroSPHome extends EJBHome {
	public abstract ParceiroSP create() throws CreateException, RemoteException;

	public static final String COMP_NAME = "java:comp/env/ejb/ParceiroSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ParceiroSP";
}
