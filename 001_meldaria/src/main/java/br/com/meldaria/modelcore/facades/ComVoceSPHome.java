/*
 * Home interface for the ComVoceSP session component: create() returns a ComVoceSP, found under
 * COMP_NAME or JNDI_NAME.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ComVoceSPHome extends EJBHome {
	String COMP_NAME = "java:comp/env/ejb/ComVoceSP";
	String JNDI_NAME = "mge/modelcore/ejb/session/ComVoceSP";

	ComVoceSP create() throws CreateException, RemoteException;
}
