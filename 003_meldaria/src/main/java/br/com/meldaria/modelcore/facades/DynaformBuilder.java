/*
 * Remote EJB interface whose eight operations each take only a ServiceContext and return void, so
 * any reply has to travel back through that context or arrive as a thrown exception. Clients
 * obtain it from DynaformBuilderHome.create().
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface DynaformBuilder extends EJBObject {

	public void buildFromInstance(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getNumberConfig(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getConfig(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Unlike the other operations, it declares the broad Exception, so callers must catch
	 * Exception rather than only MGEModelException.
	 */
	public void getRecordCount(ServiceContext msgCtx) throws Exception, RemoteException;

	public void restoreConfig(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void saveNumberConfig(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void saveFormConfig(ServiceContext msgCtx) throws MGEModelException, RemoteException;

	public void getDynaformInitProperties(ServiceContext msgCtx) throws MGEModelException, RemoteException;

}
