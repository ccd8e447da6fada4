/*
 * Remote EJB home whose create() returns a ChequeSP reference, with component and global lookup
 * names.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ChequeSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ChequeSP";

	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ChequeSP";

	public ChequeSP create() throws CreateException, java.rmi.RemoteException;
}
