/*
 * EJB home of the homologation actions bean: the two constants give the names it is looked up
 * under, and create() returns its remote interface.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PortalHomologacaoAcoesSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/PortalHomologacaoAcoesSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/PortalHomologacaoAcoesSP";

	PortalHomologacaoAcoesSP create() throws CreateException, RemoteException;
}
