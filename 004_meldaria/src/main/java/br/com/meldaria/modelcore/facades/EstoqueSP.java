/*
 * Remote EJB interface for the stock service; both operations take the request ServiceContext and
 * may raise MGEModelException or RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface EstoqueSP extends EJBObject {
	void cadastrarNovoEstoque(ServiceContext ctx) throws MGEModelException, RemoteException;
	void getDetalhesEstoques(ServiceContext ctx) throws MGEModelException, RemoteException;
}
