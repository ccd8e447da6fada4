/*
 * Remote EJB interface whose getAccessToken writes its result into the given ServiceContext
 * instead of returning it.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface LoginUnicoSP extends EJBObject {
	public void getAccessToken(ServiceContext ctx) throws Exception, RemoteException;
}
