/*
 * Home interface that creates PesquisaSP objects; the two constants are its in-component and
 * global JNDI lookup names.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface PesquisaSPHome extends EJBHome {
	public abstract PesquisaSP create() throws CreateException, RemoteException;

	public static final String COMP_NAME = "java:comp/env/ejb/PesquisaSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/PesquisaSP";
}
