/*
 * Remote home for VisualizadorRelatoriosSP: a client looks it up under one of the two names, and
 * create then returns a stub and may throw RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface VisualizadorRelatoriosSPHome extends EJBHome {
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/VisualizadorRelatoriosSP";
	public static final String COMP_NAME = "java:comp/env/ejb/VisualizadorRelatoriosSP";

	public abstract VisualizadorRelatoriosSP create() throws CreateException, RemoteException;
}
