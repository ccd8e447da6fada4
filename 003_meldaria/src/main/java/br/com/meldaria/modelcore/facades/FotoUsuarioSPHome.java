/*
 * Remote home for FotoUsuarioSP, looked up by COMP_NAME inside a component or by JNDI_NAME
 * globally; create() returns the stub.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface FotoUsuarioSPHome extends EJBHome {
	
	public final static String COMP_NAME = "java:comp/env/ejb/FotoUsuarioSP";
	public final static String JNDI_NAME = "mge/modelcore/ejb/session/FotoUsuarioSP";

	public FotoUsuarioSP create() throws CreateException, RemoteException;

}
