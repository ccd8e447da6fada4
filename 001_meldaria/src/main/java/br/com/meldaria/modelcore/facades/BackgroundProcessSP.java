/*
 * Remote EJB interface with six background-process operations: status, history, finalizing one
 * process and three kinds of deletion. Each takes the ServiceContext carrying request and response
 * and may raise MGEModelException or, being remote, RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface BackgroundProcessSP extends EJBObject {
	
	void getStatusProcess(ServiceContext serviceContext) throws MGEModelException, RemoteException;
	
	void getHistoryOfProcess(ServiceContext serviceContext) throws MGEModelException, RemoteException;
	
	void finalizarProcesso(ServiceContext serviceContext) throws MGEModelException, RemoteException; 
	
	void excluirProcessos(ServiceContext serviceContext) throws MGEModelException, RemoteException; 
	
	void excluirProcessoIndividual(ServiceContext serviceContext) throws MGEModelException, RemoteException;
	
	void excluirTodosProcessos(ServiceContext serviceContext) throws MGEModelException, RemoteException;
}
