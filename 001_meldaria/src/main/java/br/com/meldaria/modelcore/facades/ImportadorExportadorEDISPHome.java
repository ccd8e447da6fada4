/*
 * Remote home interface of the EDI import/export session bean: COMP_NAME and JNDI_NAME locate it,
 * and create() yields an ImportadorExportadorEDISP.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ImportadorExportadorEDISPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ImportadorExportadorEDISP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ImportadorExportadorEDISP";

	public ImportadorExportadorEDISP create() throws CreateException, RemoteException;

}
