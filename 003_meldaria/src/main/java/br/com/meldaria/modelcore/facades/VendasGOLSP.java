/*
 * Remote business interface with ten void operations, each taking one ServiceContext and returning
 * results only through it, failing with MGEModelException or RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface VendasGOLSP extends EJBObject
{
  /**
   * No call order is enforced; each of the ten operations may be invoked on its own through the
   * same proxy.
   */
  public abstract void getDescriptionList(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  /**
   * getVendasSubTipo and getNotasVendasSubtipo capitalize the suffix differently; Java names are
   * case-sensitive, so callers must match each exactly.
   */
  public abstract void getVendasSubTipo(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getNotasVendasSubtipo(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getNotasVendas(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getProdutosNota(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getVendasFaturamento(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getVendasMC(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getVendasLucro(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getVendasGeral(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getVendasTelemarketing(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
