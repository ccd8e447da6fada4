/*
 * Remote EJB interface with one void operation, so the value to save and any reply travel through
 * the ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface MascarasSP extends EJBObject {
	public abstract void salvarParametroMascara(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;
}
