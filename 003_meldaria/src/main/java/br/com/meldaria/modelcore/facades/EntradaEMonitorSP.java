/*
 * Remote interface exposing one void operation whose only input is a ServiceContext; it can report
 * back only through that context or by throwing.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface EntradaEMonitorSP extends EJBObject {

	public abstract void entradaEMonitor(ServiceContext ctx) throws MGEModelException, RemoteException;

}
