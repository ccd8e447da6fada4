/*
 * Remote EJB interface exposing the partner result-centre lookup and the user-name lookup, each
 * taking a ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PortalHomologacaoInfoParceiroSP extends EJBObject {
	void getCentroResultado(ServiceContext ctx) throws RemoteException;
	void getNomeUsuByCodUsuEnc(ServiceContext ctx) throws RemoteException;
}
