/*
 * Remote EJB interface with a single method, novaOs, which takes a ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PortalHomologacaoLancamentoOsSP extends EJBObject{
	void novaOs(ServiceContext ctx) throws RemoteException;
}
