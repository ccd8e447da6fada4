/*
 * EJB 2.x home interface for the PagamentosCardSP session bean: a client looks it up under one of
 * the two names and calls create() to get a remote reference.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PagamentosCardSPHome extends EJBHome {

	public static final String COMP_NAME = "java:comp/env/ejb/PagamentosCardSP";

	public static final String JNDI_NAME = "mge/modelcore/ejb/session/PagamentosCardSP";

	PagamentosCardSP create() throws CreateException, RemoteException;

}
