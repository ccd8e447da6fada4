/*
 * Remote EJB business interface with six operations, each taking one ServiceContext and returning
 * void, so inputs and outputs ride in that context; failures surface as MGEModelException or
 * RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface SequenciaDeVisitaSP extends EJBObject
{
  /**
   * The interface declares no ordering between the carregar, salvar and renumerar calls, so any
   * sequence a client needs is not enforced by this type.
   */
  public abstract void carregarRotaEntrega(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void carregarSeqVisita(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void salvarRotaEntrega(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void renumerarClassificadosRotaEntrega(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void renumerarClassificadosSequenciaVisita(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void salvarSeqVisita(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
