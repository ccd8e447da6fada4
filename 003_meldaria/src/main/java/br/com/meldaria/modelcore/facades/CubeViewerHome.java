/*
 * EJB home for CubeViewer with its environment and global lookup names; create takes no arguments
 * and returns a remote CubeViewer.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CubeViewerHome extends EJBHome{

	public static final String COMP_NAME = "java:comp/env/ejb/CubeViewer";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/CubeViewer";

	public CubeViewer create() throws CreateException, RemoteException;
	
}
