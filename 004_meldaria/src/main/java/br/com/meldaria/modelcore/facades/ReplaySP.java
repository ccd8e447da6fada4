/*
 * Remote EJB interface for the replay service: export, import, default-map check and import, table
 * listing, and undo; every method takes a ServiceContext and writes its result into it instead of
 * returning one.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ReplaySP extends EJBObject {

	public void exportarDados(ServiceContext ctx) throws Exception, RemoteException;
	
	public void importarDados(ServiceContext ctx) throws Exception, RemoteException;
	
	public void existeMapaPadrao(ServiceContext ctx) throws Exception, RemoteException;
	
	public void importarMapaPadrao(ServiceContext ctx) throws Exception, RemoteException;
	
	public void tabelasProvider(ServiceContext ctx) throws Exception, RemoteException;

	public void desfazerAlteracoes(ServiceContext ctx) throws Exception, RemoteException;

}
