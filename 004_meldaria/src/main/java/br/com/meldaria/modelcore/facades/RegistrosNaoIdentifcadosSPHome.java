/*
 * EJB home interface whose create method returns the RegistrosNaoIdentifcadosSP remote interface.
 * The constants hold its component-environment JNDI name and its global JNDI name.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RegistrosNaoIdentifcadosSPHome extends EJBHome {

	public static final String COMP_NAME = "java:comp/env/ejb/RegistrosNaoIdentifcadosSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/RegistrosNaoIdentifcadosSP";
	
	RegistrosNaoIdentifcadosSP create() throws CreateException, RemoteException;

}
