/*
 * Remote EJB view of the synchronizer bean; it exposes only updateDhIndex, so
 * sincronizarAtividades cannot be reached through it.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PortalHomologacaoSincronizadorSP extends EJBObject {
	
	public void updateDhIndex(final ServiceContext ctx) throws MGEModelException, RemoteException;

}
