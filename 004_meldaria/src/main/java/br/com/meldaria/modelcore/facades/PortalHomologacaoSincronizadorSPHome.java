/*
 * EJB remote home for the synchronizer bean: COMP_NAME is the component-environment reference,
 * JNDI_NAME the global lookup name, and create returns the PortalHomologacaoSincronizadorSP remote
 * view.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PortalHomologacaoSincronizadorSPHome extends EJBHome {

	public static final String COMP_NAME = "java:comp/env/ejb/PortalHomologacaoSincronizadorSP";

	public static final String JNDI_NAME = "PortalHomologacaoSincronizadorSP";

	/**
	 * 
	 * @return PortalHomologacaoSincronizadorSP
	 * @throws CreateException
	 * @throws RemoteException
	 */
	public PortalHomologacaoSincronizadorSP create() throws CreateException, RemoteException;

}
