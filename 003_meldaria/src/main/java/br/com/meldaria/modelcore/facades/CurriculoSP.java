/*
 * Remote EJB business interface with one void operation, removerCurriculos, driven by its
 * ServiceContext argument.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CurriculoSP extends EJBObject {
	public void removerCurriculos(ServiceContext sctx) throws MGEModelException, RemoteException;
}
