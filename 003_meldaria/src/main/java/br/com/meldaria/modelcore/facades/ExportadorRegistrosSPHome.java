/*
 * Remote home for ExportadorRegistrosSP: resolve it through COMP_NAME from a component's
 * environment or through JNDI_NAME globally, then call create() for the stub.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ExportadorRegistrosSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/ExportadorRegistrosSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ExportadorRegistrosSP";

	public ExportadorRegistrosSP create() throws CreateException, RemoteException;

}
