/*
 * EJB home for the report export/import session bean; the constants give its global JNDI name and
 * its component-environment name, and create returns the remote interface.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ExportacaoImportacaoRelatorioSPHome extends EJBHome {

	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ExportacaoImportacaoRelatorioSP";
	public static final String COMP_NAME = "java:comp/env/ejb/ExportacaoImportacaoRelatorioSP";

	public ExportacaoImportacaoRelatorioSP create() throws CreateException, RemoteException;
}
