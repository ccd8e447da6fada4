/*
 * Home interface used to look up and create the PTAX import session bean remotely.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ImportacaoPtaxSPHome extends EJBHome {
	/**
	 * JNDI_NAME is the global lookup name; COMP_NAME is the component-environment reference.
	 */
	public final static String JNDI_NAME = "mge/modelcore/ejb/session/ImportacaoPtaxSP";
	public final static String COMP_NAME = "java:comp/env/ejb/ImportacaoPtaxSP";

	public ImportacaoPtaxSP create() throws CreateException, RemoteException;

}
