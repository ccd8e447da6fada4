/*
 * Remote EJB interface of four void operations, each taking only a ServiceContext and declaring
 * MGEModelException and RemoteException. The get- and is-named ones return nothing, so their
 * answers must be written into the context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface PesquisaSP extends EJBObject {
	public abstract void getSuggestion(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getRecentesFavoritos(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void isFavorito(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void marcarComoFavorito(ServiceContext ctx) throws MGEModelException, RemoteException;
}
