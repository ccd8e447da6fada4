/*
 * A remote interface exposing one operation, getDadosGrafico, which takes a ServiceContext and may
 * throw any Exception.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RupturaEstoqueSP extends EJBObject {

	public void getDadosGrafico(
			ServiceContext serviceContext)
			throws Exception, RemoteException;
}
