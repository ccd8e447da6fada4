/*
 * Remote home for EnviadorEmailSP; look up COMP_NAME from inside a component or JNDI_NAME
 * globally, then call create() for a stub.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EnviadorEmailSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/EnviadorEmailSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/EnviadorEmailSP";

	public EnviadorEmailSP create() throws CreateException, RemoteException;

}
