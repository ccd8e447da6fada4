/*
 * Remote EJB interface of five void operations, each taking only a ServiceContext; the status and
 * history getters return nothing, so their data comes back through that context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface BackgroundProcessSP extends EJBObject {

	public void getStatusProcess(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getHistoryOfProcess(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void finalizarProcesso(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void excluirProcessos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void excluirProcessoIndividual(ServiceContext ctx) throws MGEModelException, RemoteException;

}
