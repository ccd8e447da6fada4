/*
 * Remote view of the smart-cards service; callers of getCards handle RemoteException besides
 * MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface SmartCardsSP extends EJBObject {
    void getCards(ServiceContext ctx) throws MGEModelException, RemoteException;
}
