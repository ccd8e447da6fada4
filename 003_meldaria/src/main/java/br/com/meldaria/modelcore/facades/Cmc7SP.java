/*
 * Remote EJB interface of six void operations on a ServiceContext, each declaring
 * MGEModelException and RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface Cmc7SP extends EJBObject {

	public void salvaContaClinte(ServiceContext ctx) throws MGEModelException,
			java.rmi.RemoteException;

	public void getDadosEmitente(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getCmc7(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getValuesAndValidBanda(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	/**
	 * getDigito and getDigitoModulo11 return void despite their get prefix, so any computed digit
	 * must come back through the ServiceContext.
	 */
	public void getDigito(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getDigitoModulo11(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
}
