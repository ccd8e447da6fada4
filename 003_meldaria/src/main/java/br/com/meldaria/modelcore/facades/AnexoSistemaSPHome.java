/*
 * Remote EJB home whose create() returns an AnexoSistemaSP proxy once a client has found it under
 * either name constant.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AnexoSistemaSPHome extends EJBHome {

	public static final String JNDI_NAME = "mge/modelcore/ejb/session/AnexoSistemaSP";
	public static final String COMP_NAME = "java:comp/env/ejb/AnexoSistemaSP";

	AnexoSistemaSP create() throws CreateException, RemoteException;
}
