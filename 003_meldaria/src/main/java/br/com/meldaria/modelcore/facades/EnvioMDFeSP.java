/*
 * Remote interface with one void operation, forcarEnvio, whose only input is a ServiceContext;
 * failures surface as MGEModelException or RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface EnvioMDFeSP extends EJBObject {

	public abstract void forcarEnvio(ServiceContext ctx) throws MGEModelException, RemoteException;

}
