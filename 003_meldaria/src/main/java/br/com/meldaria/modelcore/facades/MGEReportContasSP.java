/*
 * Remote EJB interface whose two operations take only a ServiceContext and return nothing, so
 * request data and any reply must travel through that context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface MGEReportContasSP extends EJBObject {
	public abstract void getContas(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public abstract void salvaConfiguracaoContas(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;
}
