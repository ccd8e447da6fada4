/*
 * Remote component interface with one void operation that takes only a ServiceContext, so its
 * request and response both travel through that context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface LiberacaoAcessoPCSP extends EJBObject {
	public abstract void cadastrarPC(ServiceContext ctx) throws MGEModelException, RemoteException;
}
