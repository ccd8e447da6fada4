/*
 * Remote home for FormatadorCubosRelatoriosSP; COMP_NAME names the java:comp/env reference,
 * JNDI_NAME the global binding, and create() hands back the remote stub.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface FormatadorCubosRelatoriosSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/FormatadorCubosRelatoriosSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/FormatadorCubosRelatoriosSP";

	public FormatadorCubosRelatoriosSP create() throws CreateException, RemoteException;

}
