/*
 * Remote EJB interface with a single request handler that takes a ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ConnectionUtilsSP extends EJBObject {

	public void callRequest(ServiceContext ctx) throws Exception, RemoteException;
}
