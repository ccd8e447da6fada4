/*
 * Home interface that creates ImpressaoNotasSP session objects and is reached through its global
 * JNDI_NAME or its component-environment COMP_NAME reference.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ImpressaoNotasSPHome extends EJBHome {
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ImpressaoNotasSP";
	public static final String COMP_NAME = "java:comp/env/ejb/ImpressaoNotasSP";

	public abstract ImpressaoNotasSP create() throws CreateException, RemoteException;
}
