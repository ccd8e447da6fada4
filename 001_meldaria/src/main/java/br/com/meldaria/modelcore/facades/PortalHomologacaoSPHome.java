/*
 * Remote home for PortalHomologacaoSP: look it up by COMP_NAME or JNDI_NAME and call create() to
 * obtain the remote interface.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PortalHomologacaoSPHome extends EJBHome {

	public final static String COMP_NAME = "java:comp/env/ejb/PortalHomologacaoSP";
	public final static String JNDI_NAME = "mge/modelcore/ejb/session/PortalHomologacaoSP";
	
	public PortalHomologacaoSP create() throws CreateException, RemoteException;

}
