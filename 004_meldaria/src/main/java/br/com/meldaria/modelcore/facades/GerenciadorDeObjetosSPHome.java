/*
 * Home interface used to look up and create the remote GerenciadorDeObjetosSP bean.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface GerenciadorDeObjetosSPHome extends EJBHome
{
	/**
	 * COMP_NAME is for lookups through the component's java:comp/env naming context; JNDI_NAME is
	 * the bean's global name.
	 */
	public static final String COMP_NAME = "java:comp/env/ejb/GerenciadorDeObjetosSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/GerenciadorDeObjetosSP";
	
	public abstract GerenciadorDeObjetosSP create() throws CreateException, RemoteException;
}
