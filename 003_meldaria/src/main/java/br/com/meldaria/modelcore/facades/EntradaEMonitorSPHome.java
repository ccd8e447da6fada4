/*
 * Remote home for EntradaEMonitorSP, bound under COMP_NAME in the component environment and
 * JNDI_NAME globally; create() may fail with CreateException or RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EntradaEMonitorSPHome extends EJBHome {

	public final static String COMP_NAME = "java:comp/env/ejb/EntradaEMonitorSP";
	public final static String JNDI_NAME = "mge/modelcore/ejb/session/EntradaEMonitorSP";

	public abstract EntradaEMonitorSP create() throws CreateException, RemoteException;

}
