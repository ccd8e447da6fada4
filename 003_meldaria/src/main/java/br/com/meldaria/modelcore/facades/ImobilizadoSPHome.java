/*
 * Remote home for ImobilizadoSP, bound at COMP_NAME in the component environment and JNDI_NAME
 * globally; create() returns the remote stub.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ImobilizadoSPHome extends EJBHome {
	
	public final static String COMP_NAME = "java:comp/env/ejb/ImobilizadoSP";
	public final static String JNDI_NAME = "mge/modelcore/ejb/session/ImobilizadoSP";

	public ImobilizadoSP create() throws CreateException, RemoteException;

}
