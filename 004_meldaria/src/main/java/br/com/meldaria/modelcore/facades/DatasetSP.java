/*
 * Remote EJB business interface for a dataset service. Every operation takes a ServiceContext
 * carrying the request and the response, returns nothing directly, and may throw MGEModelException
 * for model errors or RemoteException for remote-call failures.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface DatasetSP extends EJBObject {
	
	/**
	 * Cancela uma paginação.
	 * 
	 * @param ctx Contexto do serviço
	 * @throws MGEModelException
	 * @throws RemoteException
	 */
	public void cancelPagination(final ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void save(final ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void removeRecord(final ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void loadRecord(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void loadRecords(final ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void loadRowMetadata(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getParametrosComoEstrutura(final ServiceContext ctx) throws MGEModelException, RemoteException;
	
}
