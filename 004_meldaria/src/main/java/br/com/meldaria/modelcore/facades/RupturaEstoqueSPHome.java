/*
 * The home interface for the RupturaEstoqueSP component: COMP_NAME and JNDI_NAME give its lookup
 * names, and create returns a new remote reference.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RupturaEstoqueSPHome extends EJBHome {

	public static final String COMP_NAME = "java:comp/env/ejb/RupturaEstoqueSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/RupturaEstoqueSP";

	public RupturaEstoqueSP create() throws CreateException, RemoteException;
}
