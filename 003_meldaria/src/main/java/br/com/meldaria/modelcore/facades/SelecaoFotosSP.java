/*
 * Remote business interface of a session bean, obtained through SelecaoFotosSPHome.create(), with
 * thirteen operations. Each one takes a single ServiceContext and returns void, so whatever a call
 * needs as input and yields as output has to travel inside that context object or through side
 * effects. Every operation may raise MGEModelException for a business failure and RemoteException,
 * which EJB requires on remote methods, for a container or network failure.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface SelecaoFotosSP extends  EJBObject
{
    void getAlbuns(ServiceContext paramServiceContext)
            throws MGEModelException, RemoteException;

    void downloadFotos(ServiceContext paramServiceContext)
            throws MGEModelException, RemoteException;

    void getQuestionario(ServiceContext paramServiceContext)
            throws MGEModelException, RemoteException;

    void validarAlbuns(ServiceContext paramServiceContext)
            throws MGEModelException, RemoteException;

    void getMetadadosFotos(ServiceContext paramServiceContext)
            throws MGEModelException, RemoteException;

    void confirmarAlbuns(ServiceContext paramServiceContext)
            throws MGEModelException, RemoteException;

    void curtirFoto(ServiceContext paramServiceContext)
            throws MGEModelException, RemoteException;

    void deixarCurtirFoto(ServiceContext paramServiceContext)
            throws MGEModelException, RemoteException;

    void addFotoAlbum(ServiceContext paramServiceContext)
            throws MGEModelException, RemoteException;

    void removerFotoAlbum(ServiceContext paramServiceContext)
            throws MGEModelException, RemoteException;

    void alterarTipoFoto(ServiceContext paramServiceContext)
            throws MGEModelException, RemoteException;

    /**
     * The interface itself imposes no call order, so login carries no declared precondition for
     * the other operations here.
     */
    void login(ServiceContext paramServiceContext)
            throws MGEModelException, RemoteException;

    void getEventoInfo(ServiceContext paramServiceContext)
            throws MGEModelException, RemoteException;
}
