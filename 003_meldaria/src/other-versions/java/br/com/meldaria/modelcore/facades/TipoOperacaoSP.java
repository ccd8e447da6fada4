/*
 * Remote business interface, created through TipoOperacaoSPHome, with six void operations that
 * exchange data via one ServiceContext and fail with MGEModelException or RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TipoOperacaoSP extends EJBObject
{
  public abstract void montaArvore(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void buscaTop(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  /**
   * Returns void, so a validation result must come back in the context or as an MGEModelException.
   */
  public abstract void validaPartidaDobrada(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getRestricoesTop(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void copiarRestricoesTop(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void copiarContabilizacoes(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
