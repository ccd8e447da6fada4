/*
 * Declares the remote EJB interface whose seven operations cover suggestions, favorites and saved
 * search configuration. Every method takes only a ServiceContext and returns void, so input is
 * read from that context and output written back into it. Failures surface as MGEModelException or
 * RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface PesquisaSP extends EJBObject {
	
	public void getSuggestion(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getRecentesFavoritos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void isFavorito(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void marcarComoFavorito(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getSearchConfig(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void saveSearchConfig(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void removeSearchConfig(ServiceContext ctx) throws MGEModelException, RemoteException;
}
