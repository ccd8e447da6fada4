/*
 * Remote EJB interface with one void operation, copiarBloco, whose only parameter is the
 * ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface BlocosEscrituracaoFiscalSP extends EJBObject {

	public void copiarBloco(ServiceContext ctx) throws MGEModelException, RemoteException;
}
