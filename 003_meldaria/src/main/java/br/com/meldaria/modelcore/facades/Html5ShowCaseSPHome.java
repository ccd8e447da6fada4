/*
 * Remote home for Html5ShowCaseSP, found through COMP_NAME inside a component or JNDI_NAME
 * globally; create() returns the remote stub.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface Html5ShowCaseSPHome extends EJBHome {
	
	public final static String COMP_NAME = "java:comp/env/ejb/Html5ShowCaseSP";
	public final static String JNDI_NAME = "mge/modelcore/ejb/session/Html5ShowCaseSP";

	public Html5ShowCaseSP create() throws CreateException, RemoteException;

}
