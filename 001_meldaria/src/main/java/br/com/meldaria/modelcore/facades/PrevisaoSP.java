/*
 * Remote business interface of the prediction service. Each method takes a ServiceContext carrying
 * the request body and returns nothing, so any result is written back onto that same context.
 * Calls can fail with MGEModelException or, being remote, with RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PrevisaoSP extends EJBObject {

	void setPredictions(ServiceContext ctx) throws MGEModelException, RemoteException;

	void postTest(ServiceContext ctx) throws MGEModelException, RemoteException;

	void addPredictions(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getPredictions(ServiceContext ctx) throws MGEModelException, RemoteException;

	void createGroup(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getAvailableVariables(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getProductsFromGroup(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getProductsVars(ServiceContext ctx) throws MGEModelException, RemoteException;

	void resyncProducts(ServiceContext ctx) throws MGEModelException, RemoteException;

}
