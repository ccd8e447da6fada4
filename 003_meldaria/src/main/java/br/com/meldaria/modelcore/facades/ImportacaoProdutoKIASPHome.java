/*
 * Home interface for ImportacaoProdutoKIASP that is looked up by JNDI_NAME or COMP_NAME; under EJB
 * rules, create fails with CreateException when the container cannot build the instance and with
 * RemoteException when the call fails.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ImportacaoProdutoKIASPHome extends EJBHome {
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ImportacaoProdutoKIASP";
	public static final String COMP_NAME = "java:comp/env/ejb/ImportacaoProdutoKIASP";

	public abstract ImportacaoProdutoKIASP create() throws CreateException, RemoteException;
}
