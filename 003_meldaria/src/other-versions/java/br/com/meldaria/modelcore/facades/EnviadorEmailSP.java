/*
 * Remote interface with one void operation that takes a ServiceContext and may throw any
 * Exception.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface EnviadorEmailSP extends EJBObject {
	
	void enviarEmail(final ServiceContext ctx) throws Exception, RemoteException;

}
