/*
 * Remote home for GeradorHashSP, bound under COMP_NAME in the component environment and JNDI_NAME
 * globally; create() yields the remote stub.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GeradorHashSPHome extends EJBHome {
	
	public final static String COMP_NAME = "java:comp/env/ejb/GeradorHashSP";
	public final static String JNDI_NAME = "mge/modelcore/ejb/session/GeradorHashSP";

	public GeradorHashSP create() throws CreateException, RemoteException;

}
