/*
 * Home interface for the TestServiceSp bean: clients look it up by COMP_NAME or JNDI_NAME and call
 * create() to obtain the remote TestServiceSp.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TestServiceSpHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/TestServiceSp";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/TestServiceSp";

	public TestServiceSp create() throws CreateException, RemoteException;
}
