/*
 * Remote EJB business interface with a single void operation, buscaEstoriasSprint, whose input
 * comes only from the ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CronogramaEstoriasSP extends EJBObject {
	public void buscaEstoriasSprint(ServiceContext sctx) throws MGEModelException, RemoteException;
}
