/*
 * Remote home for the OptionsCardSP bean: create() returns its remote interface, and the constants
 * give its component and global JNDI names.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.EJBHome;

public interface OptionsCardSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/OptionsCardSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/OptionsCardSP";

	public OptionsCardSP create() throws javax.ejb.CreateException, java.rmi.RemoteException;
}
