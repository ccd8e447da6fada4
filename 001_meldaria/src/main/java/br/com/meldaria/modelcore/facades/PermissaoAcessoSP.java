/*
 * Remote EJB interface for querying, saving and resetting access permissions. Each operation
 * receives the whole request as a ServiceContext and returns void, so anything it produces goes
 * back through that context or through side effects. Every method declares MGEModelException as
 * well as the RemoteException that EJB requires.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Service para consultar, salvar e efetuar o reset de permissoes de acesso
 * 
 * 
 * 
 */
public interface PermissaoAcessoSP extends EJBObject {

	public void getResourceAuthorization(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void reset(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getXMLPermissaoAcessoFolha(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getXMLPermissaoAcessoGalho(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void savePermissaoAcesso(ServiceContext ctx) throws MGEModelException, RemoteException;
}
