/*
 * Remote EJB business interface with six operations over access permissions and action-button
 * permissions. Each operation takes a ServiceContext and is declared void, so even the get methods
 * hand nothing back as a return value. Any data they produce can only travel through the context
 * object or through side effects.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ControleAcessoSP extends EJBObject {
	public void deletarPermissaoAcesso(ServiceContext sctx) throws MGEModelException, RemoteException;

	public void atualizarPermissaoAcesso(ServiceContext sctx) throws MGEModelException, RemoteException;

	public void getPermissaoAcesso(ServiceContext sctx) throws MGEModelException, RemoteException;

	public void getEntidadesAcesso(ServiceContext sctx) throws MGEModelException, RemoteException;

	public void getPermissaoBotaoAcao(ServiceContext sctx) throws MGEModelException, RemoteException;

	public void atualizarPermissaoBotaoAcao(ServiceContext sctx) throws MGEModelException, RemoteException;
}
