/*
 * Home interface that creates MapasSP objects; the two constants are its environment-relative and
 * global JNDI lookup names.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface MapasSPHome extends EJBHome {
	public abstract MapasSP create() throws CreateException, RemoteException;

	public static final String COMP_NAME = "java:comp/env/ejb/MapasSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/MapasSP";
}
