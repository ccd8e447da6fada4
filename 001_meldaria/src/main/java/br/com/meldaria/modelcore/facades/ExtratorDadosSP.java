/*
 * Remote EJB interface declaring five data-extraction operations, each taking a ServiceContext and
 * returning void. executarAgora and refreshJob declare a plain Exception, while the other three
 * declare MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ExtratorDadosSP extends EJBObject {
	public abstract void listarCategorias(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void getInfoProcessosEmExecucao(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void executarAgora(ServiceContext ctx)
			throws Exception, RemoteException;

	public abstract void invalidarExtracao(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void refreshJob(ServiceContext ctx)
			throws Exception, RemoteException;
}
