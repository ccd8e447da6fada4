/*
 * Remote EJB interface whose operations each take a ServiceContext and return void, so all input
 * and output pass through that context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ImportadorDadosAcessosSP extends EJBObject {
	/**
	 * The only operation here that also declares a general Exception alongside MGEModelException.
	 */
	public void buscaAcessos(ServiceContext ctx) throws MGEModelException, Exception, RemoteException;

	public void salvaAcessos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void montaArvore(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void listarUsuarios(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void deletaAcesso(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaUsuariosGruposComAcessos(ServiceContext ctx) throws MGEModelException, RemoteException;
}
