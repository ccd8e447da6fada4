/*
 * Remote EJB business interface with eight operations. Each takes a ServiceContext and returns
 * nothing. All declare RemoteException, and most of them also declare Exception or
 * MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Clients get this remote view through create on GerenciadorDeObjetosSPHome.
 */
public abstract interface GerenciadorDeObjetosSP extends EJBObject {
	public abstract void executar(ServiceContext ctx) throws RemoteException;
	public abstract void getGruposRegra(ServiceContext ctx) throws Exception, RemoteException;
	public abstract void buscarErroCompilacao(ServiceContext ctx) throws Exception, RemoteException;
	public abstract void validaObjeto(ServiceContext ctx) throws Exception, RemoteException;
	public abstract void baixarDocumentacao(ServiceContext ctx) throws Exception, RemoteException;
	public abstract void salvarMotivo(ServiceContext ctx) throws MGEModelException, RemoteException;
	public abstract void salvarParameterTelemetria(ServiceContext ctx) throws Exception, RemoteException;
	public abstract void getParameterTelemetria(ServiceContext ctx) throws Exception, RemoteException;
}
