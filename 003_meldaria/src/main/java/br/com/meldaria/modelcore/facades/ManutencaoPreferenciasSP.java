/*
 * Remote EJB interface of three ServiceContext operations that return nothing. saveParameterValue
 * declares plain Exception while the other two declare MGEModelException, so its callers must
 * catch more broadly.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ManutencaoPreferenciasSP extends EJBObject {
	public abstract void getParametros(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void saveParameterValue(ServiceContext ctx) throws Exception, RemoteException;

	public abstract void getParametrosComoEstrutura(ServiceContext ctx)
			throws MGEModelException, RemoteException;
}
