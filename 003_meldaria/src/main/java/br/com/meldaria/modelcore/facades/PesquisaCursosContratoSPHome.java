/*
 * Home interface whose create takes no arguments and returns a PesquisaCursosContratoSP; the
 * constants hold its component-environment name and its global JNDI name.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface PesquisaCursosContratoSPHome extends EJBHome {
	public abstract PesquisaCursosContratoSP create() throws CreateException, RemoteException;

	public static final String COMP_NAME = "java:comp/env/ejb/PesquisaCursosContratoSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/PesquisaCursosContratoSP";
}
