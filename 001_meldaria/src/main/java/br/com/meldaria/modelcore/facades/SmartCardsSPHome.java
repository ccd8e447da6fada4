/*
 * Home interface for the SmartCardsSP session bean: clients look it up under COMP_NAME or
 * JNDI_NAME and call create() to get a remote stub.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SmartCardsSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/SmartCardsSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/SmartCardsSP";

	public SmartCardsSP create() throws CreateException, RemoteException;
}
