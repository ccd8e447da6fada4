/*
 * Remote home for Equifax; COMP_NAME is the java:comp/env reference, JNDI_NAME is the global
 * binding, and create() returns the stub.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EquifaxHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/Equifax";
	
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/Equifax";

	public Equifax create() throws CreateException, RemoteException;

}
