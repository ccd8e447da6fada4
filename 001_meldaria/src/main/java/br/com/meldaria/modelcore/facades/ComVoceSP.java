/*
 * Remote EJB business interface with seven operations. Each takes a ServiceContext and returns
 * nothing, so results can only come back through side effects such as changes to that context.
 * Callers must handle RemoteException from the remote call as well as MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ComVoceSP extends EJBObject {
    public void getAniversariantes(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void getPerfil(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void getUsuariosInteracao(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void getBeneficios(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void getEmpresasFuncionario(ServiceContext ctx)
            throws MGEModelException, RemoteException;

    public void getListaOpcao(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void getListaEventosCalendario(ServiceContext ctx)
            throws MGEModelException, RemoteException;
}
