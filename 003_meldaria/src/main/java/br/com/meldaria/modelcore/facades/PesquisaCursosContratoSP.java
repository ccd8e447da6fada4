/*
 * Remote EJB interface with one void operation; any answer it produces can only reach the caller
 * through the ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface PesquisaCursosContratoSP extends EJBObject {
	public abstract void verificaCursos(ServiceContext ctx) throws MGEModelException, RemoteException;
}
