/*
 * Remote EJB view with four ServiceContext-driven operations: fetching boletos, reading a
 * webcomponent environment, boleto history and reprocessing. Three declare Exception, one only
 * MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ApiBancoSP extends EJBObject {

	void getBoletos(ServiceContext ctxt) throws Exception, RemoteException;

	void getFintechWebcomponentEnvironment(ServiceContext ctxt) throws MGEModelException, RemoteException;

	void getHistoricoBoleto(ServiceContext ctx) throws Exception, RemoteException;

	void reprocessarBoletos(ServiceContext ctx) throws Exception, RemoteException;

}
