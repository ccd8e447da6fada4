/*
 * Remote EJB interface of four void operations that each take only a ServiceContext. The three
 * get-named ones have no return value, so whatever they fetch has to be written into that context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface PermissaoAcessoSP extends EJBObject {
	public abstract void getResourceAuthorization(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void getXMLPermissaoAcessoFolha(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void getXMLPermissaoAcessoGalho(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void savePermissaoAcesso(ServiceContext ctx)
			throws MGEModelException, RemoteException;
}
