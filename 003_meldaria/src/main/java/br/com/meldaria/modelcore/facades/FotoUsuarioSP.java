/*
 * Remote interface with one void getter that takes only a ServiceContext, so any result reaches
 * the caller through that context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface FotoUsuarioSP extends EJBObject {
	
	public void getFotoUsuario(final ServiceContext ctx) throws MGEModelException, RemoteException;

}
