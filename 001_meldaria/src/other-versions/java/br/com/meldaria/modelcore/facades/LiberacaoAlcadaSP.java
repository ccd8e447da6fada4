/*
 * Remote interface of the LiberacaoAlcadaSP session: five operations, each taking the
 * ServiceContext that carries the request and the response, and each declaring MGEModelException
 * and RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface LiberacaoAlcadaSP extends EJBObject {
    void getLiberacoesPendentes(ServiceContext ctx) throws MGEModelException, RemoteException;

    void editarLiberacoes(ServiceContext ctx) throws MGEModelException, RemoteException;

    void notificarLiberadores(ServiceContext ctx) throws MGEModelException, RemoteException;

    void liberarEvento(ServiceContext ctx) throws MGEModelException, RemoteException;
    
	void liberarEventoNotas(ServiceContext ctx) throws MGEModelException, RemoteException;
}
