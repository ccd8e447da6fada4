/*
 * Remote home that creates LoginUnicoSP instances. It defines the component-environment and JNDI
 * lookup names, and create can fail with CreateException or RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface LoginUnicoSPHome extends EJBHome {

	public static final String COMP_NAME = "java:comp/env/ejb/LoginUnicoSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/LoginUnicoSP";

	LoginUnicoSP create() throws CreateException, RemoteException;
}
