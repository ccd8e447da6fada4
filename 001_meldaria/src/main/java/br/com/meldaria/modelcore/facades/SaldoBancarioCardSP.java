/*
 * Remote EJB view with one operation, getSaldos, which takes a ServiceContext and returns nothing.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface SaldoBancarioCardSP extends EJBObject {
	public void getSaldos(ServiceContext ctx) throws MGEModelException, RemoteException;
}
