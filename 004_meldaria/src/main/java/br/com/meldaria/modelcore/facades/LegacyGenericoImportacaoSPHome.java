/*
 * Remote home for LegacyGenericoImportacaoSP; create() returns the remote interface, with
 * COMP_NAME as the component-environment reference and JNDI_NAME as the global lookup path.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface LegacyGenericoImportacaoSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/LegacyGenericoImportacaoSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/LegacyGenericoImportacaoSP";
	
	public LegacyGenericoImportacaoSP create() throws CreateException, RemoteException;

}
