/*
 * Remote EJB interface with two operations, each taking a ServiceContext and returning void, so
 * any result has to travel through that context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RegistrosNaoIdentifcadosSP extends EJBObject {
	
	void getRegistrosNaoIdentificadosCAB(ServiceContext ctx) throws Exception, RemoteException;
	void getRegistrosNaoIdentificadosFIN(ServiceContext ctx) throws Exception, RemoteException;

}
