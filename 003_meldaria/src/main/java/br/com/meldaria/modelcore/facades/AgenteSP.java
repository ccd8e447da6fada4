/*
 * Remote EJB interface with one operation, mudarPermissoesAgente, which takes a ServiceContext and
 * returns nothing.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface AgenteSP extends EJBObject {

	public void mudarPermissoesAgente(ServiceContext ctx) throws MGEModelException, RemoteException;

}
