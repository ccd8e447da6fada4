/*
 * Remote interface with three void operations, each taking only a final ServiceContext and
 * reporting failure as MGEModelException or RemoteException; final on an interface parameter does
 * not bind implementations.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface EmpresaFinanceiroSP extends EJBObject {
	
	void resolveCombosH010(final ServiceContext ctx) throws MGEModelException, RemoteException;

	void getSequenciaNumeroLote(final ServiceContext ctx) throws MGEModelException, RemoteException;

	void salvarSequenciaNumeroLote(final ServiceContext ctx) throws MGEModelException, RemoteException;

}
