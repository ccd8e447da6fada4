/*
 * Remote EJB interface with two calls, exporting and importing an EDI layout. Both take the
 * request's ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ImportadorExportadorEDISP extends EJBObject {
	void exportarLayoutEDI(ServiceContext ctx) throws MGEModelException, RemoteException;
	void importarLayoutEDI(ServiceContext ctx) throws MGEModelException, RemoteException;
}
