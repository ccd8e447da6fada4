/*
 * Home interface that creates MascarasSP objects, exposing the component-environment and global
 * names used to locate it.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface MascarasSPHome extends EJBHome {
	public abstract MascarasSP create() throws CreateException, RemoteException;

	public static final String COMP_NAME = "java:comp/env/ejb/MascarasSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/MascarasSP";
}
