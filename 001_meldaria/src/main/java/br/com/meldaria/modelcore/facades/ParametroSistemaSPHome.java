/*
 * EJB 2.x home interface for the ParametroSistemaSP session bean: a client looks it up under
 * either name and calls create() to get a remote reference.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ParametroSistemaSPHome extends EJBHome {

	public static final String COMP_NAME = "java:comp/env/ejb/ParametroSistemaSP";

	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ParametroSistemaSP";

	ParametroSistemaSP create() throws CreateException, RemoteException;

}
