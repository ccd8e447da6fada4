/*
 * Home interface for ImpressaoNotaFacade; its JNDI_NAME sits under mge/com, not mge/modelcore like
 * the other homes in this package.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ImpressaoNotaFacadeHome extends EJBHome {
	public static final String JNDI_NAME = "mge/com/ejb/session/ImpressaoNotaFacade";
	public static final String COMP_NAME = "java:comp/env/ejb/ImpressaoNotaFacade";

	public abstract ImpressaoNotaFacade create() throws CreateException, RemoteException;
}
