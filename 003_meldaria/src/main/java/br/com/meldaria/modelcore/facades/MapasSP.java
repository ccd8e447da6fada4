/*
 * Remote EJB interface with a single void operation; its input and any output can only pass
 * through the ServiceContext argument.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface MapasSP extends EJBObject {
	public abstract void buscarCoordenadasGeograficas(ServiceContext ctx)
			throws MGEModelException, RemoteException;
}
