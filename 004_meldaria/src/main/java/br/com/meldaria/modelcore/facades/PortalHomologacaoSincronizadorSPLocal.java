/*
 * Local EJB view of the synchronizer bean; like the remote view it exposes only updateDhIndex, but
 * it does not declare RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBLocalObject;

public interface PortalHomologacaoSincronizadorSPLocal extends EJBLocalObject {
	
	/**
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void updateDhIndex(final ServiceContext ctx) throws MGEModelException;

}
