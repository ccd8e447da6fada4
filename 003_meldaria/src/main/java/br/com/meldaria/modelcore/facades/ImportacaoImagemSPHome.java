/*
 * Home interface that a remote client uses to get an ImportacaoImagemSP session object, found by
 * the global JNDI_NAME or by the component-local COMP_NAME reference.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ImportacaoImagemSPHome extends EJBHome {
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ImportacaoImagemSP";
	public static final String COMP_NAME = "java:comp/env/ejb/ImportacaoImagemSP";

	public abstract ImportacaoImagemSP create() throws CreateException, RemoteException;
}
