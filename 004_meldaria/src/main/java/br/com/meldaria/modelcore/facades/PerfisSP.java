/*
 * Remote EJB interface declaring three void operations. Each takes a ServiceContext and declares
 * Exception and RemoteException, so callers must handle both.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PerfisSP extends EJBObject {

	public void vinculaPerfilTabelaPreco(ServiceContext ctx) throws Exception, RemoteException;

	public void removePerfilTabelaVinculada(ServiceContext ctx) throws Exception, RemoteException;
	
	public void existePerfilTabelaVinculada(ServiceContext ctx) throws Exception, RemoteException;

}
