/*
 * Remote interface with one void operation, sha1, whose only argument is a ServiceContext, so any
 * result has to go back through it.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface GeradorHashSP extends EJBObject {
	
	public abstract void sha1(final ServiceContext ctx) throws MGEModelException, RemoteException;

}
