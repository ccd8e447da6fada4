/*
 * Home interface that creates ImportacaoXMLNotasSP session objects and is reached through its
 * global JNDI_NAME or its component-environment COMP_NAME reference.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ImportacaoXMLNotasSPHome extends EJBHome {
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ImportacaoXMLNotasSP";
	public static final String COMP_NAME = "java:comp/env/ejb/ImportacaoXMLNotasSP";

	public abstract ImportacaoXMLNotasSP create() throws CreateException, RemoteException;
}
