/*
 * EJB home interface whose create method returns the RegistroModificacoesSP remote interface. The
 * two constants hold the component-environment JNDI name and the global JNDI name for that
 * interface.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface RegistroModificacoesSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/RegistroModificacoesSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/RegistroModificacoesSP";

	public abstract RegistroModificacoesSP create() throws CreateException, RemoteException;
}
