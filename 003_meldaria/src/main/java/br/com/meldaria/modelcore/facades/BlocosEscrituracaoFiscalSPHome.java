/*
 * Remote EJB home for BlocosEscrituracaoFiscalSP; both name constants end with the bean name, and
 * create() returns the remote proxy or throws CreateException.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface BlocosEscrituracaoFiscalSPHome extends EJBHome {

	public static final String JNDI_NAME = "mge/modelcore/ejb/session/BlocosEscrituracaoFiscalSP";
	public static final String COMP_NAME = "java:comp/env/ejb/BlocosEscrituracaoFiscalSP";

	public BlocosEscrituracaoFiscalSP create() throws CreateException, RemoteException;
}
