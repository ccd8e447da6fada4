/*
 * Remote home for EnvioMDFeSP, bound at COMP_NAME in the component environment and at JNDI_NAME
 * globally; create() returns the remote stub.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EnvioMDFeSPHome extends EJBHome {

	public final static String COMP_NAME = "java:comp/env/ejb/EnvioMDFeSP";
	public final static String JNDI_NAME = "mge/modelcore/ejb/session/EnvioMDFeSP";

	public EnvioMDFeSP create() throws CreateException, RemoteException;
	
}
