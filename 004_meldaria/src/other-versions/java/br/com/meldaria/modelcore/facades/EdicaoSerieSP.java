/*
 * Remote EJB interface for EdicaoSerieSPBean: its six methods share the names and ServiceContext
 * parameter of the bean's business methods, and each adds RemoteException to the MGEModelException
 * the bean declares.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface EdicaoSerieSP extends EJBObject {
	void incluirSerie(final ServiceContext serviceCtx) throws MGEModelException, RemoteException;

	void excluirSerie(final ServiceContext serviceCtx) throws MGEModelException, RemoteException;

	void gerarSequenciaSeries(final ServiceContext serviceCtx) throws MGEModelException, RemoteException;

	void buscarSmartCard(final ServiceContext serviceCtx) throws MGEModelException, RemoteException;

	void podeEditarSerie(final ServiceContext serviceCtx) throws MGEModelException, RemoteException;

	void temSerieProduto(final ServiceContext serviceCtx) throws MGEModelException, RemoteException;

}
