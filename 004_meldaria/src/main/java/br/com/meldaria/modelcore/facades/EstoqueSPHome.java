/*
 * Remote home for EstoqueSP: create() returns the remote interface, and the two constants build
 * its lookup names from EstoqueSP's simple name.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EstoqueSPHome extends EJBHome {
	public final static String COMP_NAME = "java:comp/env/ejb/" + EstoqueSP.class.getSimpleName();
	/**
	 * Resolves to "mge/modelcore/ejb/session/EstoqueSP".
	 */
	public final static String JNDI_NAME = "mge/" + "modelcore" + "/ejb/session/" + EstoqueSP.class.getSimpleName();
	
	EstoqueSP create()  throws CreateException, RemoteException;
}
