/*
 * Remote EJB interface with four void operations that each take only a ServiceContext, so any
 * result reaches the caller through that context or side effects; failures arrive as
 * MGEModelException or RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface AnexoSistemaSP extends EJBObject {
	public void salvar(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void excluir(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void baixar(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void baixarTodos(ServiceContext ctx) throws MGEModelException, RemoteException;
}
