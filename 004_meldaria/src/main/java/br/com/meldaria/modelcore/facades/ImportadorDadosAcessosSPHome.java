/*
 * EJB home interface for the access-import session: create() returns the ImportadorDadosAcessosSP
 * remote object, and the constants hold its component-environment and global lookup names.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ImportadorDadosAcessosSPHome extends EJBHome {

	public static final String COMP_NAME = 
				"java:comp/env/ejb/ImportadorDadosAcessosSP";
	public static final String JNDI_NAME = 
				"mge/modelcore/ejb/session/ImportadorDadosAcessosSP";
	
    ImportadorDadosAcessosSP create() throws CreateException, RemoteException;

}
