/*
 * Remote home for GerenteOnLineSP: look up COMP_NAME within a component or JNDI_NAME globally,
 * then call create() to obtain the stub.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GerenteOnLineSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/GerenteOnLineSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/GerenteOnLineSP";

	public GerenteOnLineSP create() throws CreateException, RemoteException;

}
