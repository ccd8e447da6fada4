/*
 * Home interface returning PermissaoAcessoSP from a no-argument create; COMP_NAME is resolved
 * within a bean's environment and JNDI_NAME globally.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface PermissaoAcessoSPHome extends EJBHome {
	public abstract PermissaoAcessoSP create() throws CreateException, RemoteException;

	public static final String COMP_NAME = "java:comp/env/ejb/PermissaoAcessoSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/PermissaoAcessoSP";
}
