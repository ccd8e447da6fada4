/*
 * Remote EJB interface of six read-style operations, each taking a ServiceContext and returning
 * void. Any data they produce must therefore come back through the ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface ConsultaEstoriasScrumSP extends EJBObject {

    public void getEstorias(ServiceContext serviceContext) throws MGEModelException, java.rmi.RemoteException;

    public void getQtdeEstoriasEntregues(ServiceContext serviceContext) throws MGEModelException, java.rmi.RemoteException;

    public void getPontosEstoriasEntregues(ServiceContext serviceContext) throws MGEModelException, java.rmi.RemoteException;

    /**
     * getBurndown returns void like the other getters, so its output is read back from the
     * ServiceContext.
     */
    public void getBurndown(ServiceContext serviceContext) throws MGEModelException, java.rmi.RemoteException;

    public void getInfoSprint(ServiceContext serviceContext) throws MGEModelException, java.rmi.RemoteException;

    public void getSprintAtual(ServiceContext serviceContext) throws MGEModelException, java.rmi.RemoteException;
}
