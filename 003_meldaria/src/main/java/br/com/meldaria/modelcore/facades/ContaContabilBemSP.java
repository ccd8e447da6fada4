/*
 * Remote EJB business interface for ContaContabilBemSP with two operations, save and delete; each
 * takes a ServiceContext and returns nothing to the caller.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ContaContabilBemSP extends EJBObject {
	public void salvarContas(ServiceContext transportEntry) throws MGEModelException, RemoteException;

	public void deletarContas(ServiceContext transportEntry) throws MGEModelException, RemoteException;
}
