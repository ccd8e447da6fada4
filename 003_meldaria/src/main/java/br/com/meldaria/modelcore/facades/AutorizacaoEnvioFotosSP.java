/*
 * Remote EJB interface of five void operations, each taking only a ServiceContext, so results must
 * come back through that context or side effects.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface AutorizacaoEnvioFotosSP extends EJBObject {

    public void enviarEmail(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void gerarThumbnails(ServiceContext ctx) throws MGEModelException, RemoteException;

    /**
     * Named like a getter yet void, so any progress value is read from ctx.
     */
    public void getThumbGeneratorProgress(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void getLinkVisualizacaoAlbum(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void gerarTemplate(ServiceContext ctx) throws MGEModelException, RemoteException;

}
