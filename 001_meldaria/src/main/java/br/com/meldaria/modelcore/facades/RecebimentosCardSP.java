/*
 * Remote EJB interface declaring two operations. Both take the ServiceContext and return void, so
 * any output must be written into that context. Besides the RemoteException that remote calls
 * require, both can throw MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface RecebimentosCardSP extends EJBObject {
    public abstract void getRecebimentosDoDia(ServiceContext ctx) throws MGEModelException, RemoteException;

    public abstract void getRecebimentosEmAtraso(ServiceContext ctx) throws MGEModelException, RemoteException;
}
