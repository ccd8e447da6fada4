/*
 * Remote EJB interface of the gateway service provider. Each method takes a ServiceContext, reads
 * its request from it and writes any response back into it instead of returning a value. Failures
 * are declared as MGEModelException, except findOrders, which declares plain Exception.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface GatewayServiceProviderSP extends EJBObject {

	public void find(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void save(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void saveAll(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void getPriceList(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void getCustomerCredit(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void findOrders(ServiceContext ctx) throws Exception, RemoteException;
	
	public void saveOrders(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void getAmbienteInfo(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void logAlteracoesTabelas(ServiceContext ctx) throws MGEModelException, RemoteException;

}
