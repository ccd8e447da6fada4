/*
 * Home interface that creates LiberacaoLimitesSP session objects and is reached through its global
 * JNDI_NAME or its component-environment COMP_NAME reference.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface LiberacaoLimitesSPHome extends EJBHome {
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/LiberacaoLimitesSP";
	public static final String COMP_NAME = "java:comp/env/ejb/LiberacaoLimitesSP";

	public abstract LiberacaoLimitesSP create() throws CreateException, RemoteException;
}
