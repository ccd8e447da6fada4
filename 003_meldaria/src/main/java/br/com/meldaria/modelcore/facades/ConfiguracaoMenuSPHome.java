/*
 * Remote EJB home whose create() returns a ConfiguracaoMenuSP reference, with component and global
 * lookup names.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConfiguracaoMenuSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ConfiguracaoMenuSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ConfiguracaoMenuSP";
	
	public ConfiguracaoMenuSP create() throws CreateException, java.rmi.RemoteException;
}
