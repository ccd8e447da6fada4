/*
 * Remote business interface of five void operations, each exchanging data through a single
 * ServiceContext and failing with MGEModelException or RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface VendedorSP
  extends EJBObject
{
  public abstract void carregaParametros(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  /**
   * Returns void, so its yes-or-no outcome can only come back through the context or as an
   * exception.
   */
  public abstract void parceiroEstaMarcadoComoVendedor(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void salvaCopiaDeTabelas(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void salvaDadosDeVendedores(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void tranfereParceirosDestaRegiaoParaEsteVendedor(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
