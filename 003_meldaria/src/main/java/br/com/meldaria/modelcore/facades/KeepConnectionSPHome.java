/*
 * Home interface that creates KeepConnectionSP session objects and is reached through its global
 * JNDI_NAME or its component-environment COMP_NAME reference.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface KeepConnectionSPHome extends EJBHome {
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/KeepConnectionSP";
	public static final String COMP_NAME = "java:comp/env/ejb/KeepConnectionSP";

	public abstract KeepConnectionSP create() throws CreateException, RemoteException;
}
