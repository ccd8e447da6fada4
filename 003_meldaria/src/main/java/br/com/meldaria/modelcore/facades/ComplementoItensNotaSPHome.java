/*
 * Remote EJB home whose create() returns a ComplementoItensNotaSP reference, with component and
 * global lookup names.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ComplementoItensNotaSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ComplementoItensNotaSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ComplementoItensNotaSP";
	
	public ComplementoItensNotaSP create() throws CreateException, java.rmi.RemoteException;
}
