/*
 * Remote EJB interface with one void query that takes a ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface ConsultaTarefasScrumSP extends EJBObject {

    public void getTarefas(ServiceContext serviceContext) throws MGEModelException, java.rmi.RemoteException;
}
