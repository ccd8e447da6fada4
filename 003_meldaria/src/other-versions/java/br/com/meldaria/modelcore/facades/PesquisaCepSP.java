/*
 * Remote EJB interface with one void operation; whatever it obtains can only be returned through
 * the ServiceContext argument.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface PesquisaCepSP extends EJBObject {
	public abstract void obterDadosLocalizacao(ServiceContext ctx) throws MGEModelException, RemoteException;
}
