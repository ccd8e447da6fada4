/*
 * Home interface whose no-argument create returns a ManutencaoProgramadaSP; COMP_NAME serves
 * in-component lookups and JNDI_NAME serves global ones.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ManutencaoProgramadaSPHome extends EJBHome {
	public abstract ManutencaoProgramadaSP create() throws CreateException, RemoteException;

	public static final String COMP_NAME = "java:comp/env/ejb/ManutencaoProgramadaSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ManutencaoProgramadaSP";
}
