/*
 * Remote home for GrupoNaturezasSP; COMP_NAME is the java:comp/env reference, JNDI_NAME the global
 * name, and create() returns the remote stub.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GrupoNaturezasSPHome extends EJBHome {

	public final static String COMP_NAME = "java:comp/env/ejb/GrupoNaturezasSP";
	public final static String JNDI_NAME = "mge/modelcore/ejb/session/GrupoNaturezasSP";

	public GrupoNaturezasSP create() throws CreateException, RemoteException;

}
