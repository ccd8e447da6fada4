/*
 * A remote interface with two operations that take a ServiceContext. authorizeResourceId declares
 * plain Exception, while getCards declares only MGEModelException and RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface SmartCardsSP extends EJBObject {

	public void getCards(
			ServiceContext serviceContext) throws MGEModelException, RemoteException;

	public void authorizeResourceId(
		ServiceContext serviceContext) throws Exception, RemoteException;
}
