/*
 * Remote EJB interface with three operations that each take the request's ServiceContext, return
 * nothing, and may fail with MGEModelException or the remote-call RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface MonitoramentoSistemaSP extends EJBObject {
    void loadFiles(ServiceContext ctx) throws MGEModelException, RemoteException;

    void loadIndexFile(ServiceContext ctx) throws MGEModelException, RemoteException;

    void downloadIndexFile(ServiceContext ctx) throws MGEModelException, RemoteException;
}
