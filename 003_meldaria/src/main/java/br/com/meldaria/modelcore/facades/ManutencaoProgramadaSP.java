/*
 * Remote EJB interface of three void operations, each taking only a ServiceContext and each
 * declaring plain Exception, so callers must catch Exception as well as RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ManutencaoProgramadaSP extends EJBObject {
	public abstract void getManutencaoAtiva(ServiceContext ctx) throws Exception, RemoteException;

	public abstract void registrarManutencao(ServiceContext ctx) throws Exception, RemoteException;

	public abstract void cancelarManutencao(ServiceContext ctx) throws Exception, RemoteException;
}
