/*
 * Home interface that creates LiberacaoAcessoPCSP session objects and is reached through its
 * global JNDI_NAME or its component-environment COMP_NAME reference.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface LiberacaoAcessoPCSPHome extends EJBHome {
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/LiberacaoAcessoPCSP";
	public static final String COMP_NAME = "java:comp/env/ejb/LiberacaoAcessoPCSP";

	public abstract LiberacaoAcessoPCSP create() throws CreateException, RemoteException;
}
