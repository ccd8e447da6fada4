/*
 * Remote EJB business interface declaring five action services. Each takes the request's
 * ServiceContext and returns nothing, so any result must travel through that context. Each may
 * throw MGEModelException or RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ActionButtonsSP extends EJBObject {

    void getActions(ServiceContext ctx) throws MGEModelException, RemoteException;
    void executeScript(ServiceContext ctx) throws MGEModelException, RemoteException;
    void executeJava(ServiceContext ctx) throws MGEModelException, RemoteException;
    void execEmbeddedAction(ServiceContext ctx) throws MGEModelException, RemoteException;
    void executeSTP(ServiceContext ctx) throws MGEModelException, RemoteException;

}
