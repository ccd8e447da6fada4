/*
 * Remote EJB interface of nine void methods named for metadata, record and view loading, saving,
 * removing and ordering records. Each receives only a ServiceContext, so the request arrives in it
 * and any result must go back through it. A client obtains the proxy through
 * CRUDServiceProviderHome.create() before calling any of them, and the signatures fix no call
 * order.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CRUDServiceProvider extends EJBObject {

	public void getMetadados(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void loadRecord(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void loadRecords(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void removeRecord(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void saveRecord(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void loadView(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void loadFkDescriptions(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void setRecordsOrder(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void loadRowMetadata(ServiceContext ctx) throws MGEModelException, RemoteException;
}
