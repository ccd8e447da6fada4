/*
 * Remote EJB home for BackgroundProcessSP; a client looks it up by JNDI_NAME or COMP_NAME and
 * calls create() for the proxy.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface BackgroundProcessSPHome extends EJBHome {

	public static final String JNDI_NAME = "mge/modelcore/ejb/session/BackgroundProcessSP";
	public static final String COMP_NAME = "java:comp/env/ejb/BackgroundProcessSP";

	public BackgroundProcessSP create() throws CreateException, RemoteException;
}
