/*
 * Remote EJB home whose create() returns a Cmc7SP reference, with component and global lookup
 * names.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface Cmc7SPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/Cmc7SP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/Cmc7SP";

	public Cmc7SP create() throws CreateException, java.rmi.RemoteException;
}
