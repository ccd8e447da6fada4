/*
 * EJB home for ControleAcessoSP, carrying its java:comp/env name and its global JNDI name; the
 * no-argument create returns a remote ControleAcessoSP reference.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ControleAcessoSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ControleAcessoSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ControleAcessoSP";

	public ControleAcessoSP create() throws CreateException, RemoteException;
}
