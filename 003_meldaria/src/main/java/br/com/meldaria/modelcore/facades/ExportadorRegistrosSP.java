/*
 * Remote interface with one void operation whose only input is a ServiceContext; errors arrive as
 * MGEModelException or RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ExportadorRegistrosSP extends EJBObject {
	
	void exportarRegistroParaXml(final ServiceContext ctx) throws MGEModelException, RemoteException;

}
