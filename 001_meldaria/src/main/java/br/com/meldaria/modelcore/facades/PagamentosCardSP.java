/*
 * Remote business interface for the payments card bean. Both calls take the service context, write
 * their JSON result into its body and return nothing.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PagamentosCardSP extends EJBObject{
	
	public void getPagamentosDoDia(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void getPagamentosEmAtraso(ServiceContext ctx) throws MGEModelException, RemoteException;

}
