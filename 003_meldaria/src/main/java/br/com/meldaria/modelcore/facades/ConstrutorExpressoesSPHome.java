/*
 * Remote EJB home whose create() returns a ConstrutorExpressoesSP reference, with component and
 * global lookup names.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConstrutorExpressoesSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/ConstrutorExpressoesSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ConstrutorExpressoesSP";

	public ConstrutorExpressoesSP create() throws CreateException, java.rmi.RemoteException;
}
