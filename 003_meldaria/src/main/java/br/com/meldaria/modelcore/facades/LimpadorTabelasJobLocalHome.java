/*
 * Local home for LimpadorTabelasJobLocal; it is looked up by a bare JNDI_NAME, and create throws
 * no RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public abstract interface LimpadorTabelasJobLocalHome extends EJBLocalHome {
	public static final String JNDI_NAME = "LimpadorTabelasJobLocal";
	public static final String COMP_NAME = "java:comp/env/ejb/LimpadorTabelasJobLocal";

	public abstract LimpadorTabelasJobLocal create() throws CreateException;
}
