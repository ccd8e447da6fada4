/*
 * EJB home for the filter session bean, giving its component and JNDI lookup names and the create
 * method that returns the remote interface.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PortalHomologacaoFiltrosSPHome extends EJBHome {
	String COMP_NAME = "java:comp/env/ejb/PortalHomologacaoFiltrosSP";
	String JNDI_NAME = "mge/modelcore/ejb/session/PortalHomologacaoFiltrosSP";

	PortalHomologacaoFiltrosSP create() throws CreateException, RemoteException;
}
