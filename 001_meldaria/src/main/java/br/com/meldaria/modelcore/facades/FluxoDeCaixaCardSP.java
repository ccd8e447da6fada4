/*
 * Remote EJB interface exposing a single getData call that takes a ServiceContext and may throw
 * MGEModelException or RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface FluxoDeCaixaCardSP extends EJBObject {
    void getData(ServiceContext ctx) throws MGEModelException, RemoteException;
}
