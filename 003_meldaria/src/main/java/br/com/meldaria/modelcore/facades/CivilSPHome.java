/*
 * Remote EJB home whose create() returns a CivilSP reference, with component and global lookup
 * names.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CivilSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/CivilSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/CivilSP";
	public CivilSP create() throws CreateException, java.rmi.RemoteException;
}
