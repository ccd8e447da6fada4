/*
 * The remote interface for three contract queries. Each takes a ServiceContext, and the matching
 * methods of ServicoCardSPBean read their parameters from it and set a JSON response on it.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ServicoCardSP extends EJBObject {

	public void getContratosVencer(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void getInadimplenciaContratos(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void getContratosReajustar(ServiceContext ctx) throws MGEModelException, RemoteException;
}
