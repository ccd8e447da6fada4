/*
 * Home interface creating PesquisaCepSP objects, with the environment-relative and global names
 * under which it is looked up.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface PesquisaCepSPHome extends EJBHome {
	public abstract PesquisaCepSP create() throws CreateException, RemoteException;

	public static final String COMP_NAME = "java:comp/env/ejb/PesquisaCepSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/PesquisaCepSP";
}
