/*
 * Remote interface for a session bean with three operations, each taking a ServiceContext and
 * returning void.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.ws.ServiceContext;

public interface OsElasticSearchSP extends javax.ejb.EJBObject {

	public void getOsToSync(ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	public void getOsToSyncBatch(ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	public void getOSs(ServiceContext ctx) throws Exception, java.rmi.RemoteException;

}
