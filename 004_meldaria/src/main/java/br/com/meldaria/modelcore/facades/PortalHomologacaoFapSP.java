/*
 * Remote interface exposing getFap, which writes the FAP lookup result into the given
 * ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PortalHomologacaoFapSP extends EJBObject {
    void getFap(ServiceContext sctx) throws RemoteException;
}
